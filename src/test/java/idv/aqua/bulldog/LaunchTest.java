/*
 * Covers the launch and the ad screen, each test building its own Host without the full start. A
 * tap on the launcher icon finishes at once and asks for BootstrapInstrumentation; Host.bootstrap
 * then plays the system's part and builds the main screen, which starts BulldogService. The ad
 * tests press the main screen's ad button, fake a tap on the banner through the AdView's listener
 * and advance the main looper clock to see whether the reward broadcast goes out. A last test
 * checks the generated R ids against the resource table by name.
 */
package idv.aqua.bulldog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import com.google.ads.AdListener;
import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launch, the ad screen and its reward, and the resources that every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherGoesThroughInstrumentationToMainScreenAndService() throws Exception {
        Host host = new Host();
        // Only launch is done here; the finishing activity and the recorded instrumentation
        // request show that the launcher path goes through bootstrap.
        Bulldog launcher = host.launch().get();
        assertTrue(launcher.isFinishing());
        assertEquals(BootstrapInstrumentation.class.getName(),
                Host.InstrumentationShadow.requested.getClassName());

        Bulldog bulldog = host.bootstrap().get();
        assertNotNull(bulldog.findViewById(R.id.btn_config_cache_path));
        assertNotNull(bulldog.findViewById(R.id.btn_go_ad));
        assertNotNull(bulldog.findViewById(R.id.btn_stop_service));
        assertEquals(BulldogService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void adScreenHoldsOneBannerAndBackReturns() throws Exception {
        Bulldog bulldog = new Host().open();
        // Two visits check that coming back to the ad screen still holds one banner and not two.
        for (int visit = 0; visit < 2; ++visit) {
            bulldog.findViewById(R.id.btn_go_ad).performClick();
            LinearLayout layout = bulldog.findViewById(R.id.ad_layout);
            assertEquals(1, layout.getChildCount());
            assertTrue(layout.getChildAt(0) instanceof AdView);
            // The banner fails to load here, so its toast is awaited and then reset, which keeps
            // the second visit from seeing the first toast.
            Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Sorry, can NOT get advertisement. Please try again later.",
                    ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            bulldog.onBackPressed();
            assertNotNull(bulldog.findViewById(R.id.btn_go_ad));
        }
    }

    /** A tap on the banner: the ad SDK tells the listener the user leaves, then Bulldog pauses. */
    private static void leaveThroughAd(Host host) {
        LinearLayout layout = host.bulldog.get().findViewById(R.id.ad_layout);
        AdView ad = (AdView) layout.getChildAt(0);
        // The listener is pulled from the AdView's field, so the test calls it just as the ad SDK
        // would when the user leaves through the banner.
        ReflectionHelpers.<AdListener>getField(ad, "mListener").onLeaveApplication(ad);
        host.bulldog.pause();
    }

    private static boolean rewardedIn22Seconds(Host host) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        // The broadcast list keeps every intent sent so far, so false means no reward at any point
        // up to now.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "android.intent.action.AD_CLICK".equals(intent.getAction()));
    }

    @Test
    public void adClickRewardsOnlyTwentyTwoSecondsAway() throws Exception {
        Host host = new Host();
        host.open().findViewById(R.id.btn_go_ad).performClick();
        leaveThroughAd(host);
        // Reopening at once means the user came back too soon; no reward is expected.
        host.open();
        assertFalse(rewardedIn22Seconds(host));

        leaveThroughAd(host);
        // The second leave is not followed by a return, so after 22 seconds the reward broadcast
        // is there.
        assertTrue(rewardedIn22Seconds(host));
        assertNotNull(host.open().findViewById(R.id.btn_go_ad));
    }

    @Test
    public void resourcesHaveTheNumbersOfR() throws Exception {
        Host host = new Host();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // The field name is the message, so a failure names the resource whose id and the
                // resolved number differ.
                assertEquals(field.getName(), field.getInt(null), host.app.getResources()
                        .getIdentifier(field.getName(), type.getSimpleName(), host.app.getPackageName()));
            }
        }
    }
}
