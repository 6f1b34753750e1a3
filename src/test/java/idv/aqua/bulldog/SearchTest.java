/*
 * Drives the search page through Host and checks what its result list shows: an exact number
 * search and how a later one narrows it, the fuzzy compare steps, clearing, saving a tapped result
 * under a name, writing a long-pressed one into the game, and a search with no game running. Each
 * test gets a fresh Host in start, and end ends it. openDialog brings each test to the page in the
 * same order every time: game if wanted, open, service, dialog.
 */
package idv.aqua.bulldog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search page (number and fuzzy search, clear, save, edit) and a search with no game found. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * One per test: start makes it and end ends it.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    /**
     * The game starts only when withGame is set; otherwise the dialog opens with no game, which
     * the last test needs.
     */
    private void openDialog(boolean withGame) throws Exception {
        if (withGame) {
            host.startGame();
        }
        host.open();
        host.startService();
        host.openDialog();
    }

    @After
    public void end() {
        host.end();
    }

    /** The first row of the list that shows this value, or -1. */
    private static int row(ListView list, String value) {
        // Compares the value column's text exactly, row by row, and returns the first match; an
        // empty list gives -1 at once.
        for (int i = 0; i < list.getCount(); ++i) {
            if (Host.text(list, i, R.id.addr_item_value).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void numberSearchFindsTheNumberAndALaterSearchNarrows() throws Exception {
        openDialog(true);
        ListView list = host.search(1234567);
        int row = row(list, "1234567");
        assertTrue(row >= 0);
        // Kept so the later narrowed search can be checked against the same address.
        int address = Host.item(list, row).address;
        // The address column is 0x and eight upper-case hex digits: address 6844 shows as
        // 0x00001ABC.
        assertEquals(String.format("0x%08X", address), Host.text(list, row, R.id.addr_item_address));

        // gold goes up by 5, so 1234567 + 5 = 1234572, and the search waits until the game reports
        // that value.
        host.play("gold 5");
        Host.until(() -> host.numbers.get("gold") == 1234572);
        list = host.search(1234572);
        // The test expects exactly one hit, at the address that held 1234567 and now holds
        // 1234572.
        assertEquals(1, host.found());
        assertEquals(address, Host.item(list, 0).address);
        assertEquals("1234572", Host.text(list, 0, R.id.addr_item_value));
    }

    /**
     * One fuzzy step: fuzzy_btn, then the comparison button, then the results.
     */
    private void fuzzy(int button) {
        host.click(R.id.fuzzy_btn);
        host.click(button);
        host.results();
    }

    @Test
    public void fuzzyStepsNarrowToTheChangedNumber() throws Exception {
        openDialog(true);
        // The first fuzzy press is confirmed with ok rather than a comparison; its count is the
        // baseline the later steps must go below.
        host.click(R.id.fuzzy_btn);
        host.ok();
        host.results();
        int all = host.found();
        host.play("hp 10");
        // hp rises by 10 to 4331, so it started at 4321, the number the other tests search for.
        Host.until(() -> host.numbers.get("hp") == 4331);
        fuzzy(R.id.larger_btn);
        int larger = host.found();
        assertTrue(larger < all);
        // Nothing changed since the last step, so equal keeps hp's address.
        fuzzy(R.id.equal_btn);
        host.play("hp 10");
        Host.until(() -> host.numbers.get("hp") == 4341);
        fuzzy(R.id.larger_btn);
        // A second rise of 10, to 4341, with larger must shrink the count again and still show
        // 4341.
        assertTrue(host.found() < larger);
        assertTrue(row(host.find(R.id.addr_list), "4341") >= 0);
        host.play("hp -1");
        Host.until(() -> host.numbers.get("hp") == 4340);
        // hp fell by 1 to 4340, and smaller keeps it.
        fuzzy(R.id.smaller_btn);
        assertTrue(row(host.find(R.id.addr_list), "4340") >= 0);
        host.play("hp -1");
        Host.until(() -> host.numbers.get("hp") == 4339);
        // hp fell again, to 4339, but this step asks for larger, so hp's address must drop out and
        // no row may show 4339.
        fuzzy(R.id.larger_btn);
        assertEquals(-1, row(host.find(R.id.addr_list), "4339"));
    }

    @Test
    public void clearEmptiesTheListAndTheNextSearchScansAnew() throws Exception {
        openDialog(true);
        assertTrue(host.search(4321).getCount() > 0);
        host.click(R.id.clear_btn);
        // Clear asks for confirmation, given with ok.
        host.ok();
        assertEquals("(清除)", host.<TextView>find(R.id.found_count).getText().toString());
        assertEquals(0, host.<ListView>find(R.id.addr_list).getCount());
        // 1234567 was not among the 4321 hits, so finding it shows that this search scanned again
        // instead of narrowing the cleared list.
        assertTrue(row(host.search(1234567), "1234567") >= 0);
    }

    @Test
    public void tappedResultIsSavedWithItsName() throws Exception {
        openDialog(true);
        ListView list = host.search(1234567);
        int row = row(list, "1234567");
        // A plain tap opens the name dialog; its EditText takes the name.
        list.performItemClick(null, row, row);
        host.<EditText>dialogView().setText("gold");
        host.ok();
        // manage_icon shows the saved list, which must hold this one entry only.
        host.click(R.id.manage_icon);
        ListView saved = host.find(R.id.saved_list);
        assertEquals(1, saved.getCount());
        TwoLineListItem text = saved.getAdapter().getView(0, null, saved)
                .findViewById(R.id.saved_item_address);
        // The first line joins the padded address and the value with " : "; the second line is the
        // name.
        assertEquals(String.format("0x%08X : 1234567", Host.item(list, row).address),
                text.getText1().getText().toString());
        assertEquals("gold", text.getText2().getText().toString());
    }

    @Test
    public void longPressedResultIsWrittenIntoTheGame() throws Exception {
        openDialog(true);
        ListView list = host.search(4321);
        int row = row(list, "4321");
        // Walks forward to a row whose flags are 6; for that row the edit dialog disables the
        // one-byte choice, enables two bytes and checks four.
        while (Host.item(list, row).flags != 6) {
            ++row;
        }
        // The long press goes straight to the listener, with no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        View edit = host.dialogView();
        assertFalse(edit.findViewById(R.id.single_byte).isEnabled());
        assertTrue(edit.findViewById(R.id.double_byte).isEnabled());
        assertTrue(((RadioButton) edit.findViewById(R.id.quad_byte)).isChecked());
        ((EditText) edit.findViewById(R.id.addr_item_data)).setText("70000");
        host.ok();
        Host.until(() -> host.numbers.get("hp") == 70000);
    }

    @Test
    public void searchWithNoGameFoundBringsTargetDeadAndResets() throws Exception {
        openDialog(false);
        // No game was started, so this search has no target.
        host.click(R.id.search_btn);
        host.<EditText>dialogView().setText("77");
        host.ok();
        // Waits until the newest alert is showing with that title.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "游戏挂了".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Afterwards the page is reset: the count reads as cleared and the small icon is hidden.
        assertEquals("(清除)", host.<TextView>find(R.id.found_count).getText().toString());
        assertEquals(View.INVISIBLE, host.find(R.id.small_bulldog_icon).getVisibility());
    }
}
