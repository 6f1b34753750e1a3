/*
 * Tests the saved list, locks, the memory editor and reset against a running game whose numbers
 * Host reads from the game's output. Each test starts with the dialog open, and save searches a
 * number anew and stores the first result under a name. Locking needs the ad-click reward, which
 * lock sends as a broadcast before it ticks the box. Host.play then changes a number inside the
 * game, and whether the number comes back or stays changed shows whether a lock is in force.
 */
package idv.aqua.bulldog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved list, locking, the memory editor and reset. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
        host.openDialog();
    }

    @After
    public void end() {
        host.end();
    }

    /** Searches the number anew and saves the first result under the name; returns its address. */
    private int save(long number, String name) {
        host.click(R.id.search_icon);
        host.click(R.id.clear_btn);
        host.ok();
        ListView list = host.search(number);
        // Tapping the first result opens the naming dialog; after confirming, the view moves to
        // the manage page holding the saved list.
        list.performItemClick(null, 0, 0);
        host.<EditText>dialogView().setText(name);
        host.ok();
        host.click(R.id.manage_icon);
        // The search list object is still held, so the address comes from its first result even
        // after the page changes.
        return Host.item(list, 0).address;
    }

    private ListView saved() {
        return host.find(R.id.saved_list);
    }

    private View savedRow(int i) {
        return saved().getAdapter().getView(i, null, saved());
    }

    /** The ad-click reward, as Bulldog broadcasts it, then the lock checkbox of row i. */
    private void lock(int i) {
        host.app.sendBroadcast(new Intent("android.intent.action.AD_CLICK"));
        Host.until(() -> true);
        View box = savedRow(i).findViewById(R.id.saved_item_lock);
        // Checked before the click, because the box stays disabled until the reward has arrived.
        assertTrue(box.isEnabled());
        box.performClick();
    }

    private String savedText(int i) {
        View row = savedRow(i);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                + ((TextView) row.findViewById(android.R.id.text2)).getText() + " "
                + ((CheckBox) row.findViewById(R.id.saved_item_lock)).isChecked();
    }

    private void delete(int i) {
        // Deleting is a long press on the row followed by a confirm, so the listener is called
        // directly with the row's position.
        saved().getOnItemLongClickListener().onItemLongClick(saved(), null, i, i);
        host.ok();
    }

    @Test
    public void savedListComesBackOnLoadAndRelocks() throws Exception {
        save(1234567, "gold");
        save(4321, "hp");
        lock(0);
        String gold = savedText(0);
        String hp = savedText(1);
        // Writes the list out before both rows go, so load must bring back names, values and lock
        // state from the saved copy.
        host.click(R.id.save_btn);
        host.ok();
        // Row 1 goes first so that index 0 still points at the remaining row.
        delete(1);
        delete(0);
        assertEquals(0, saved().getCount());

        host.click(R.id.load_btn);
        host.ok();
        assertEquals(2, saved().getCount());
        assertEquals(gold, savedText(0));
        assertEquals(hp, savedText(1));
        // Adding 100 to gold in the game is undone only when the lock came back on load.
        host.play("gold 100");
        Host.until(() -> host.numbers.get("gold") == 1234567);
    }

    @Test
    public void editedSavedItemIsWrittenOrRelocked() throws Exception {
        save(1234567, "gold");
        saved().performItemClick(null, 0, 0);
        host.<EditText>find(R.id.saved_item_data).setText("555");
        host.ok();
        // An unlocked item's edit is written straight to the game.
        Host.until(() -> host.numbers.get("gold") == 555);

        lock(0);
        saved().performItemClick(null, 0, 0);
        host.<EditText>find(R.id.saved_item_data).setText("777");
        host.ok();
        host.play("gold 5");
        // When locked, the edit also becomes the held value: after the game adds 5, gold returns
        // to 777, not 555.
        Host.until(() -> host.numbers.get("gold") == 777);
    }

    @Test
    public void deletedLockedItemIsUnlocked() throws Exception {
        save(1234567, "gold");
        lock(0);
        delete(0);
        assertEquals(0, saved().getCount());
        host.play("gold 5");
        // No lock is left after deleting: 1234567 + 5 stays 1234572.
        Host.until(() -> host.numbers.get("gold") == 1234572);
    }

    @Test
    public void lockIsForSuperModeAndKeepsTheNumber() throws Exception {
        save(1234567, "gold");
        CheckBox lock = savedRow(0).findViewById(R.id.saved_item_lock);
        // Before the reward the lock box is disabled.
        assertFalse(lock.isEnabled());
        lock(0);
        host.play("gold 100");
        Host.until(() -> host.numbers.get("gold") == 1234567);
    }

    @Test
    public void memoryEditorGoesToReadsSavesAndWrites() throws Exception {
        int gold = save(1234567, "gold");
        // Emptying the saved list first lets the row saved from the memory editor land at index 0.
        delete(0);
        host.click(R.id.mem_editor_icon);
        host.<EditText>find(R.id.mem_edit_addr).setText(Integer.toHexString(gold));
        host.click(R.id.mem_addr_goto);
        ListView memory = host.find(R.id.mem_listview);
        // The list has one row per four-byte address, so the row of an address is the address
        // shifted right by two.
        Host.until(() -> memory.getFirstVisiblePosition() == gold >>> 2);
        View row = memory.getChildAt(0);
        assertEquals(String.format("0x%08X", gold), Host.text(memory, gold >>> 2, R.id.addr_item_address));
        // 0x0012D687 is 1234567 written as eight hex digits.
        assertEquals("0x0012D687", ((TextView) row.findViewById(R.id.addr_item_value)).getText());

        // A tap on a memory row saves it under a name, shown in the saved list as the address and
        // its value.
        memory.performItemClick(row, gold >>> 2, 0);
        host.<EditText>dialogView().setText("gold");
        host.ok();
        assertEquals(String.format("0x%08X : 1234567", gold),
                ((TextView) savedRow(0).findViewById(android.R.id.text1)).getText());

        // A long press opens the write dialog instead; 999 reaches the game, and after a refresh
        // the row shows 0x000003E7, which is 999.
        memory.getOnItemLongClickListener().onItemLongClick(memory, row, gold >>> 2, 0);
        host.<EditText>find(R.id.addr_item_data).setText("999");
        host.ok();
        Host.until(() -> host.numbers.get("gold") == 999);
        host.click(R.id.mem_refresh);
        Host.until(() -> "0x000003E7".equals(((TextView) memory.getChildAt(0)
                .findViewById(R.id.addr_item_value)).getText().toString()));
    }

    @Test
    public void resetEmptiesResultsSavedListAndLocksAndDetectsTheGame() throws Exception {
        save(1234567, "gold");
        lock(0);
        PackageInfo game = host.app.getPackageManager().getPackageInfo(Host.GAME, 0);
        // Reinstalling the game's package with a new label lets the test tell whether reset looked
        // up the game again.
        game.applicationInfo.nonLocalizedLabel = "Puppy Quest II";
        shadowOf(host.app.getPackageManager()).installPackage(game);

        host.click(R.id.config_icon);
        ListView config = host.find(R.id.config_list);
        // Config row 0 is reset; confirming it is expected to clear the results, the saved list
        // and the locks.
        config.performItemClick(config.getChildAt(0), 0, 0);
        host.ok();
        assertEquals("(清除)", host.<TextView>find(R.id.found_count).getText().toString());
        assertEquals(0, host.<ListView>find(R.id.addr_list).getCount());
        assertEquals(0, saved().getCount());
        assertEquals("Puppy Quest II", host.<TextView>find(R.id.app_name).getText().toString());
        host.play("gold 5");
        // With the lock gone, adding 5 to gold stays at 1234572.
        Host.until(() -> host.numbers.get("gold") == 1234572);
    }
}
