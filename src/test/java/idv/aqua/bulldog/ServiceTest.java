/*
 * Runs the app's service through Host and checks the hot point, the dialog it opens for the game
 * in front, the temp path setting and stopping. paths reads the private preferences that hold the
 * accepted temp path, so a test can seed them before starting and check them afterwards. Each test
 * builds its own Host, in its own way, and end ends it. One test replaces the daemon with a shell
 * script before starting.
 */
package idv.aqua.bulldog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service, the temp path and stopping. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Host host;

    @After
    public void end() {
        host.end();
    }

    private SharedPreferences paths() {
        return host.app.getSharedPreferences(Bulldog.TEMP_PATH_STORAGE, Context.MODE_PRIVATE);
    }

    @Test
    public void hotPointOpensDialogWithGameAndBackClosesIt() throws Exception {
        String stored = "/var/tmp";
        host = new Host();
        // commit writes synchronously, so the seeded path is in place before the game and service
        // start.
        paths().edit().putString(Bulldog.TEMP_PATH_KEY, stored).commit();
        host.startGame();
        host.open();
        host.startService();
        // There is no extra view after the start, nor while the dialog is open.
        assertNull(host.find(R.id.extra_view_container));

        host.openDialog();
        assertNull(host.find(R.id.extra_view_container));
        // The dialog shows the game's name and icon: Puppy Quest and a red drawable belong to the
        // test game.
        assertEquals("Puppy Quest", host.<TextView>find(R.id.app_name).getText().toString());
        ImageView icon = host.find(R.id.app_icon);
        assertEquals(Color.RED, ((ColorDrawable) icon.getDrawable()).getColor());
        // Back reaches the dialog as a key-up on its window's root view; the close is awaited, not
        // immediate.
        host.find(R.id.dialog).getRootView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.until(() -> host.find(R.id.dialog) == null);
        // Once the dialog has closed, the extra view container shows.
        assertTrue(host.find(R.id.extra_view_container) != null);

        host.openDialog();
        host.click(R.id.back_btn);
        // back_btn closes the dialog with no wait.
        assertNull(host.find(R.id.dialog));

        host.open();
        // Opening the app again removes the extra view.
        Host.until(() -> host.find(R.id.extra_view_container) == null);
        // None of these steps stopped the daemon or the service, raised a toast or changed the
        // seeded path.
        assertNotNull(host.daemon());
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(stored, paths().getString(Bulldog.TEMP_PATH_KEY, null));
    }

    @Test
    public void tempPathIsStoredOnlyWhenTheDaemonAcceptsIt() throws Exception {
        host = Host.start();
        host.bulldog.get().findViewById(R.id.btn_config_cache_path).performClick();
        host.<EditText>dialogView().setText("/tmp");
        host.ok();
        // The path is stored only after it has been accepted, hence the wait for it in
        // preferences.
        Host.until(() -> "/tmp".equals(paths().getString(Bulldog.TEMP_PATH_KEY, null)));

        host.bulldog.get().findViewById(R.id.btn_config_cache_path).performClick();
        EditText path = host.dialogView();
        // The path dialog opens filled in with the stored path.
        assertEquals("/tmp", path.getText().toString());
        // /etc/hostname names a file, not a writable directory, so it is refused.
        path.setText("/etc/hostname");
        host.ok();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("错误：无效的路径名称。", ShadowToast.getTextOfLatestToast());
        // The refused path leaves /tmp stored.
        assertEquals("/tmp", paths().getString(Bulldog.TEMP_PATH_KEY, null));
        host.openDialog();
        // After the refusal, the search page shows the cleared count.
        assertEquals("(清除)", host.<TextView>find(R.id.found_count).getText().toString());
    }

    @Test
    public void replyArrivingInPiecesIsReadWhole() throws Exception {
        // The script writes four bytes, then twelve more after the sleep, together one 16-byte
        // reply; exec cat then reads stdin and drops it, so the script stays alive.
        host = new Host();
        // A daemon whose "invalid path" reply reaches the pipe in two writes, a second apart.
        Files.writeString(host.daemonFile.toPath(), "#!/bin/sh\nprintf '\\222\\0\\0\\0'\n"
                + "sleep 1\nprintf '\\0\\0\\0\\0\\0\\0\\0\\0\\0\\0\\0\\0'\nexec cat >/dev/null\n");
        host.open();
        host.startService();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows that both pieces were read as one reply, and the service kept running.
        assertEquals("错误：无效的路径名称。", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void stopButtonEndsDaemonHotPointServiceAndScreen() throws Exception {
        host = Host.start();
        // The same action from another app is not the service's to take.
        host.app.createPackageContext(Host.GAME, 0)
                .sendBroadcast(new Intent("android.intent.action.STOP_SERVICE"));
        Host.until(() -> true);
        // The foreign broadcast left the service running.
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        host.bulldog.get().findViewById(R.id.btn_stop_service).performClick();
        // The stop button ends the daemon and makes the service stop itself; the screen finishes
        // too.
        Host.until(() -> host.daemon() == null && shadowOf(host.service).isStoppedBySelf());
        assertTrue(host.bulldog.get().isFinishing());
        host.bulldog.pause();
        Host.until(() -> true);
        // Once the screen has paused, no extra view is left.
        assertNull(host.find(R.id.extra_view_container));
    }
}
