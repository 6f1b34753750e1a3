/*
 * Drives the floating hot point's config page through a running app and game process, each test
 * reading results back from the app's preferences, the overlay's window params and the views on
 * screen. Every test begins from Host.start, with the game, the app and its service running, and
 * Host.end kills the child processes afterwards. Most tests open the dialog, tap one config row by
 * position, act on the page it brings up and then confirm or go back, so later checks see what
 * that step stored. Two tests stop the service, one from the config page and one by killing the
 * daemon.
 */
package idv.aqua.bulldog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The config page and the hot point, stopping from the config page, and the daemon events. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Made fresh for each test in start and torn down in end, so no test sees another's processes
     * or windows.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void end() {
        host.end();
    }

    /**
     * The preference file that the placement, opacity and vanishing tests read back to see what
     * the app stored.
     */
    private SharedPreferences icon() {
        return host.app.getSharedPreferences("IconConfiguration", Context.MODE_PRIVATE);
    }

    /** Opens the dialog's config page and taps row i. */
    private void config(int i) {
        host.openDialog();
        host.click(R.id.config_icon);
        ListView list = host.find(R.id.config_list);
        // The row is tapped by position, so each test's number picks which page opens.
        list.performItemClick(list.getChildAt(i), i, i);
        // A condition that is already true still idles the main looper once, running whatever the
        // tap posted.
        Host.until(() -> true);
    }

    /**
     * The overlay's root view carries the WindowManager params it was added with, which hold the
     * hot point's position and alpha.
     */
    private WindowManager.LayoutParams hotPoint() {
        return (WindowManager.LayoutParams) host.find(R.id.extra_view_container).getRootView()
                .getLayoutParams();
    }

    @Test
    public void placementStoresTouchRelativeToCentreAndBackCancels() throws Exception {
        config(1);
        View frame = host.find(R.id.abs_layout).getRootView();
        View centre = host.find(R.id.central_point);
        // A touch 30 right of and 40 above the centre marker, so the stored offset should come out
        // as (30, -40) from the centre.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                centre.getLeft() + 30, centre.getTop() - 40, 0));
        // Tapping the hot point icon on the placement screen accepts the spot and closes that
        // screen.
        host.click(R.id.hot_point_icon);
        assertNull(host.find(R.id.abs_layout));
        assertEquals(30, icon().getInt("pos-x", 0));
        assertEquals(-40, icon().getInt("pos-y", 0));
        host.click(R.id.back_btn);
        // After going back the overlay must have moved, not just the preference changed.
        assertEquals(30, hotPoint().x);
        assertEquals(-40, hotPoint().y);

        config(1);
        frame = host.find(R.id.abs_layout).getRootView();
        // Second round: a touch at (5, 5) followed by Back must leave the earlier offset of 30 in
        // place.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.until(() -> host.find(R.id.abs_layout) == null);
        assertEquals(30, icon().getInt("pos-x", 0));
    }

    @Test
    public void opacitySeekbarSetsHotPointRowAndStore() throws Exception {
        config(2);
        // Step 5 of the seekbar reads as 50 percent; the asserted image alpha 127 is 255 × 0.5
        // with the fraction dropped.
        host.<SeekBar>find(R.id.dialog_opacity_seekbar).setProgress(5);
        assertEquals("不透明度: 50%", host.<TextView>find(R.id.opacity_text).getText().toString());
        assertEquals(127, host.<ImageView>find(R.id.opacity_icon).getImageAlpha());
        assertEquals(0.5f, icon().getFloat("opacity", 0), 0);
        host.ok();
        host.click(R.id.back_btn);
        assertEquals(0.5f, hotPoint().alpha, 0);
    }

    private void vanishing(int progress, String text) {
        // Row 3 opens the vanishing time dialog; the caller's progress and the expected label are
        // checked before confirming.
        config(3);
        host.<SeekBar>find(R.id.dialog_vanishing_seekbar).setProgress(progress);
        assertEquals(text, host.<TextView>find(R.id.vanishing_text).getText().toString());
        host.ok();
        host.click(R.id.back_btn);
    }

    @Test
    public void vanishingTimeHidesTheIconAndLastStepNever() throws Exception {
        // Progress 1 means three seconds, so the icon is fully shown at first and invisible once
        // the looper clock moves on three seconds.
        vanishing(1, "隐藏时间: 3 秒");
        ImageView icon = host.find(R.id.hot_point_icon);
        assertEquals(255, icon.getImageAlpha());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, icon.getImageAlpha());

        // The last step, 11, is stored as -1 and the icon stays opaque even after a minute.
        vanishing(11, "隐藏时间: 从不隐藏");
        assertEquals(-1, icon().getInt("vanishing-time", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(255, host.<ImageView>find(R.id.hot_point_icon).getImageAlpha());
    }

    private void searchRange(int button) {
        config(4);
        // Row 4's dialog view is itself the radio group, so the range is picked by button id.
        host.<RadioGroup>dialogView().check(button);
        host.ok();
        // Clears the earlier results from the search page, so the next search starts over under
        // the new range.
        host.click(R.id.search_icon);
        host.click(R.id.clear_btn);
        host.ok();
    }

    @Test
    public void searchRangeIsStoredSentAndDecidesWhatIsFound() throws Exception {
        searchRange(R.id.search_range_0);
        // The default of 2 makes the assertion prove a stored 0 rather than a missing key.
        assertEquals(0, host.app.getSharedPreferences("SearchRange", Context.MODE_PRIVATE)
                .getInt("search-range", 2));
        host.search(1234567);
        assertEquals(0, host.found());
        // The same number is found once under range 2 but not at all under range 0.
        searchRange(R.id.search_range_2);
        host.search(1234567);
        assertEquals(1, host.found());
    }

    @Test
    public void speedControlStepsThroughRatios() throws Exception {
        // Leaving Bulldog shows the hot point; a long press on it opens the speed control.
        host.leave();
        host.find(R.id.hot_point_icon).performLongClick();
        Host.until(() -> true);
        TextView speed = host.find(R.id.speed_text);
        assertEquals("1", speed.getText().toString());
        host.click(R.id.speed_inc);
        assertEquals("1.25", speed.getText().toString());
        host.click(R.id.speed_inc);
        // From 1 each step up shows 1.25, then 1.333; a long press on the text goes back to 1, and
        // one step down from there shows 0.8.
        assertEquals("1.333", speed.getText().toString());
        speed.performLongClick();
        assertEquals("1", speed.getText().toString());
        host.click(R.id.speed_dec);
        assertEquals("0.8", speed.getText().toString());
        // A second long press on the hot point closes the speed control.
        host.find(R.id.hot_point_icon).performLongClick();
        Host.until(() -> true);
        assertNull(host.find(R.id.speed_text));
    }

    @Test
    public void stopFromConfigEndsDaemonAndService() throws Exception {
        config(5);
        host.ok();
        // Confirming row 5 must both end the daemon process and make the service stop itself.
        Host.until(() -> host.daemon() == null && shadowOf(host.service).isStoppedBySelf());
        assertNull(host.find(R.id.dialog));
        assertNull(host.find(R.id.extra_view_container));
    }

    @Test
    public void errorReportClearsResultsAndDaemonEndStopsService() throws Exception {
        File dir = new File("/tmp/bderr");
        dir.mkdir();
        // Points the cache at a directory the test can remove, then starts a fuzzy search whose
        // first results land there.
        host.bulldog.get().findViewById(R.id.btn_config_cache_path).performClick();
        host.<EditText>dialogView().setText(dir.getPath());
        host.ok();
        host.openDialog();
        host.click(R.id.fuzzy_btn);
        host.ok();
        host.results();
        // Removing the directory under the running search makes the next fuzzy step fail to write
        // its results.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
        host.click(R.id.fuzzy_btn);
        host.click(R.id.equal_btn);
        // The failure shows as an alert titled "IO Error"; confirming it clears the results, as
        // the found count shows.
        Host.until(() -> "IO Error".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        host.ok();
        assertEquals("(清除)", host.<TextView>find(R.id.found_count).getText().toString());

        // Killing the daemon from outside must also lead the service to stop itself.
        host.daemon().destroy();
        Host.until(() -> shadowOf(host.service).isStoppedBySelf());
    }
}
