/*
 * Runs the app through Host much as a device would and prints what the user sees: the main
 * screen's button labels, the hot point's size and offset after leaving, and the dialog's game
 * name, pid and search buttons. The game and daemon are ended even when a step fails.
 */
package idv.aqua.bulldog;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs Bulldog as a device would, through Host, and prints what the user
 * sees. Not a test: `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = Host.start();
        try {
            // The labels come from btn_go_ad and its siblings; each child of that parent is cast
            // to Button.
            ViewGroup buttons = (ViewGroup) host.bulldog.get().findViewById(R.id.btn_go_ad).getParent();
            System.out.println("Bulldog, main screen:");
            for (int i = 0; i < buttons.getChildCount(); ++i) {
                System.out.println("  [" + ((Button) buttons.getChildAt(i)).getText() + "]");
            }
            host.leave();
            View hotPoint = host.find(R.id.hot_point_icon).getRootView();
            // Size and offset come from the hot point's window root view and its window layout
            // params.
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) hotPoint.getLayoutParams();
            System.out.printf("Bulldog left: the hot point shows, %dx%d at (%d, %d) from the centre%n",
                    hotPoint.getWidth(), hotPoint.getHeight(), at.x, at.y);
            host.openDialog();
            System.out.println("Hot point tapped: the dialog opens for the game in front, \""
                    + host.<TextView>find(R.id.app_name).getText() + "\" (pid " + host.game.pid()
                    + "), on its search page:");
            // Only the three search page buttons are printed.
            for (int id : new int[] { R.id.search_btn, R.id.fuzzy_btn, R.id.clear_btn }) {
                System.out.println("  [" + host.<Button>find(id).getText() + "]");
            }
        } finally {
            // Runs even when a step above throws.
            host.end();
            System.out.println("Game and daemon ended.");
        }
    }
}
