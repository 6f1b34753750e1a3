package idv.aqua.bulldog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part that Robolectric does not play (shared/PROJECT.md): the package installer's
 * daemon file, the game in front, startInstrumentation and startService. The start and the tests
 * run the app through it.
 */
class Host {
    static final String GAME = "com.example.game";
    /**
     * A separate JVM on the built classes; -Xlog:disable keeps JVM warnings out of the output the
     * tests read.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java -Xlog:disable -cp "
            + new File("target/classes").getAbsolutePath();

    final Application app = RuntimeEnvironment.getApplication();
    /** The daemon's file, as the package installer puts it in the app's lib directory. */
    final File daemonFile = new File(app.getFilesDir().getParentFile(),
            "lib/lib-bulldog-daemon-exe.so");
    /** The game's numbers as it last printed them. */
    final Map<String, Long> numbers = new ConcurrentHashMap<>();
    Process game;
    ActivityController<Bulldog> bulldog;
    BulldogService service;

    /** Records what startInstrumentation asks for; Robolectric itself ignores it. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class InstrumentationShadow extends ShadowContextImpl {
        /**
         * Static, so the constructor resets it for each new Host.
         */
        static ComponentName requested;

        @Implementation
        protected boolean startInstrumentation(ComponentName name, String profile, Bundle args) {
            requested = name;
            return true;
        }
    }

    /** The app started from the launcher, with the game in front, up to the running service. */
    static Host start() throws Exception {
        // The game comes first, so it is in front when Bulldog opens; the service starts last,
        // from the intent that Bulldog sent while opening.
        Host host = new Host();
        host.startGame();
        host.open();
        host.startService();
        return host;
    }

    /** Bulldog from the launcher icon, through BootstrapInstrumentation when it finishes. */
    Bulldog open() throws Exception {
        bulldog = launch();
        // A launch that finishes itself has asked for the instrumentation; bootstrap then plays
        // the system's part.
        if (bulldog.get().isFinishing()) {
            bulldog = bootstrap();
        }
        return bulldog.get();
    }

    Host() throws Exception {
        // A new process: the static flags start over.
        ReflectionHelpers.setStaticField(BootstrapInstrumentation.class, "mIsBootstraped", false);
        ReflectionHelpers.setStaticField(Bulldog.class, "mMainScreen", true);
        InstrumentationShadow.requested = null;
        File lib = daemonFile.getParentFile();
        lib.mkdirs();
        // exec makes the daemon JVM replace the shell, so daemon() finds it by a command line
        // ending in daemon.Daemon; stderr goes to daemon.log beside the file.
        Files.writeString(daemonFile.toPath(), "#!/bin/sh\nexec " + JAVA + " daemon.Daemon 2>>"
                + new File(lib, "daemon.log") + "\n");
        // The app runs the file directly, so it must be executable.
        daemonFile.setExecutable(true);
    }

    /** Starts the game stand-in and puts it in front, as its task and process. */
    void startGame() throws Exception {
        // An 8 MB heap under Epsilon, which never collects, so nothing in the game is moved or
        // freed while it runs.
        game = Runtime.getRuntime().exec(JAVA.replace(" -cp ",
                " -Xmx8m -XX:+UnlockExperimentalVMOptions -XX:+UseEpsilonGC -cp ") + " game.Game");
        BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()));
        // The first line is dropped; only the lines after it are "NAME VALUE" pairs.
        out.readLine();
        Thread reader = new Thread(() -> {
            try {
                // The latest value for each name replaces the earlier one.
                for (String line; (line = out.readLine()) != null; ) {
                    String[] words = line.split(" ");
                    numbers.put(words[0], Long.parseLong(words[1]));
                }
            } catch (Exception e) {
                // the game has ended
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        ComponentName activity = new ComponentName(GAME, GAME + ".Play");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = activity;
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        // The game as the front task and as a process with its real pid, so the app finds and
        // reaches it.
        shadowOf(am).setTasks(List.of(task));
        shadowOf(am).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(GAME, (int) game.pid(), null)));
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.nonLocalizedLabel = "Puppy Quest";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIcon(activity, new ColorDrawable(Color.RED));
        // The game has printed all three of its numbers before any test compares them.
        until(() -> numbers.size() == 3);
    }

    /** What tapping the launcher icon brings up. */
    ActivityController<Bulldog> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Bulldog.class);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Bulldog.class, intent).setup();
    }

    /** The system's part of startInstrumentation: the instrumentation and what it launches. */
    ActivityController<Bulldog> bootstrap() throws Exception {
        Instrumentation instrumentation = (Instrumentation) Class
                .forName(InstrumentationShadow.requested.getClassName()).newInstance();
        // init is hidden, so it is called by reflection with the arguments the system would pass.
        ReflectionHelpers.callInstanceMethod(Instrumentation.class, instrumentation, "init",
                ClassParameter.from(Class.forName("android.app.ActivityThread"),
                        RuntimeEnvironment.getActivityThread()),
                ClassParameter.from(android.content.Context.class, app),
                ClassParameter.from(android.content.Context.class, app),
                ClassParameter.from(ComponentName.class, InstrumentationShadow.requested),
                ClassParameter.from(Class.forName("android.app.IInstrumentationWatcher"), null),
                ClassParameter.from(Class.forName("android.app.IUiAutomationConnection"), null));
        instrumentation.onCreate(null);
        Thread runner = ReflectionHelpers.getField(instrumentation, "mRunner");
        Intent[] intent = new Intent[1];
        // The runner thread starts the activity; its intent is kept, then the thread is waited
        // out.
        until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        until(() -> !runner.isAlive());
        return Robolectric.buildActivity(Bulldog.class, intent[0]).setup();
    }

    /** The system's part of startService. */
    void startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(BulldogService.class, intent).create()
                .startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) {
        // Ten seconds of wall time; the 10 ms sleep lets the game, the daemon and the reader
        // threads move on.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every window on screen: the activities, the overlays and the dialogs. */
    List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        return shadow.getViews();
    }

    /** The view with this id in the newest window (overlay, dialog, screen) that has one. */
    @SuppressWarnings("unchecked")
    <T extends View> T find(int id) {
        List<View> windows = windows();
        // Newer windows come later in the list, so the search runs from the end.
        for (int i = windows.size() - 1; i >= 0; --i) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }

    void click(int id) {
        find(id).performClick();
        until(() -> true);
    }

    /** Confirms the newest dialog. */
    void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
    }

    /** The custom view of the newest dialog. */
    @SuppressWarnings("unchecked")
    <T extends View> T dialogView() {
        return (T) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Leaves Bulldog, so that the hot point shows. */
    void leave() {
        bulldog.pause();
        until(() -> find(R.id.extra_view_container) != null);
    }

    /** Taps the hot point (leaving Bulldog first while it shows) to open the dialog. */
    void openDialog() {
        if (find(R.id.extra_view_container) == null) {
            leave();
        }
        find(R.id.hot_point_icon).performClick();
        until(() -> find(R.id.dialog) != null);
    }

    /** The number search from the search page, until its results are listed. */
    ListView search(long number) {
        click(R.id.search_btn);
        this.<EditText>dialogView().setText(String.valueOf(number));
        ok();
        return results();
    }

    /** The search page's list, once the busy dialog is gone and the first 100 are listed. */
    ListView results() {
        // Taken before waiting, while the busy dialog is still the newest.
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(R.id.addr_list);
        // The list holds at most 100 rows, however many are found.
        until(() -> !busy.isShowing() && Math.min(100, found()) == list.getCount());
        return list;
    }

    /** The text of a view in row i of a list, as the list's adapter makes the row. */
    static String text(ListView list, int i, int id) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The search result in row i of a list. */
    static BulldogService.AddressItem item(ListView list, int i) {
        return (BulldogService.AddressItem) list.getItemAtPosition(i);
    }

    /** The number in the found count. */
    int found() {
        TextView count = find(R.id.found_count);
        // Only the digits are kept; a count without digits, as after clearing, makes parseInt
        // throw.
        return Integer.parseInt(count.getText().toString().replaceAll("\\D", ""));
    }

    /** The daemon's process, or null when it isn't running. */
    ProcessHandle daemon() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").endsWith("daemon.Daemon"))
                .findFirst().orElse(null);
    }

    /** A line on the game's stdin, "NAME DELTA", and time for a lock to undo it. */
    void play(String line) throws Exception {
        OutputStream in = game.getOutputStream();
        in.write((line + "\n").getBytes());
        in.flush();
        // 300 ms for the game to apply the line and for a lock to write the value back.
        Thread.sleep(300);
    }

    /** Ends the game and the daemon, and lets the app take in their end. */
    void end() {
        // Every child is killed and then joined, so none outlives the test; then the service's
        // reader thread must see the end.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        ProcessHandle.current().descendants().forEach(p -> p.onExit().join());
        if (service != null) {
            Object daemon = ReflectionHelpers.getField(service, "mDaemonManager");
            Thread reader = ReflectionHelpers.getField(daemon, "mReaderThread");
            until(() -> !reader.isAlive());
        }
    }
}
