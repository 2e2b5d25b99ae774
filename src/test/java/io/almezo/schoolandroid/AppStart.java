/*
 * The order matters. The backend starts first on a port the system picks, and its URL is put in a
 * system property before JUnitCore runs Phone. That property is the only link between this plain
 * JVM code and the code Robolectric runs in its sandbox. Phone then plays the phone: it resolves
 * and builds the launcher activity and waits for it to start the next one. It builds that activity
 * too, waits for the feed, and saves both screens. The backend is stopped only after the run has
 * returned, and the exit status reports whether the launch passed.
 */
package io.almezo.schoolandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): the host's part and no more. It starts the backend
 * replacement on 127.0.0.1, points the app at it with the app's own base-URL setting
 * ({@link AppState#BASE_URL}), launches the launcher activity that the manifest declares under
 * Robolectric as a phone's launcher does, lets the splash hand over, and writes what the screen
 * shows to target/screens/*.png. Not a test: the test command doesn't run it.
 */
public class AppStart {

    /**
     * Relative to the working directory the command is run from.
     */
    private static final File SCREENS = new File("target/screens");

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port; baseUrl() then reports the port that was
        // actually bound.
        BackendServer backend = new BackendServer(0).start();
        // Robolectric loads the app's classes afresh inside its sandbox, so a static field set
        // here may not be the one the app reads; a system property reaches the sandbox.
        System.setProperty("almezo.baseUrl", backend.baseUrl());
        Result result = JUnitCore.runClasses(Phone.class);
        // Failures are printed with their stack traces, since JUnitCore only collects them.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        backend.stop();
        // 0 when the launch passed and 1 otherwise, so a shell can tell the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone: Robolectric hosts the app; its only "test" is one launch. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h900dp")
    public static class Phone {

        /**
         * NATIVE graphics mode gives real drawing, which the screenshots need. The qualifiers fix
         * a 360 by 900 dp screen, so the pictures have the same size from run to run.
         */
        @Test
        public void launch() throws Exception {
            // Set inside the sandbox, before any activity is built, so the app's first request
            // already goes to the local backend.
            AppState.BASE_URL = System.getProperty("almezo.baseUrl");
            // The launcher is found through the manifest, as a home screen finds it, rather than
            // by naming a class here.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
            Class<? extends Activity> launcherClass =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The launcher intent is handed to the activity so it starts with the same intent a
            // phone would give it.
            Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            save(splash, "splash");

            Intent next = null;
            // This polls for up to 15 seconds of wall-clock time, giving the main thread 100 ms
            // per round. It stops at the first activity the splash starts, since
            // getNextStartedActivity takes the intent off the queue.
            for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
                run(100);
                next = shadowOf(splash).getNextStartedActivity();
            }
            if (next == null) {
                throw new AssertionError("the splash didn't hand over");
            }
            // The next activity is built from the class named in the splash's intent, with that
            // intent, so whatever the splash put into it arrives.
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // the home page is drawn once its feed has products, and their pictures have had time to arrive
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !feedShown(main); ) {
                run(100);
            }
            run(3000);
            save(main, "home");
        }

        private static boolean feedShown(Activity activity) {
            // A missing view gives null, which the instanceof test turns into false.
            View feed = activity.findViewById(R.id.product_list);
            return feed instanceof ViewGroup && ((ViewGroup) feed).getChildCount() > 0;
        }

        /** Lets the main thread run what the network and timers hand it, for about {@code millis}. */
        private static void run(long millis) throws InterruptedException {
            // idle() runs only what is already queued. The 20 ms sleep lets network threads post
            // their results, so the next idle() picks them up; this repeats until about millis
            // have passed.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        private static void save(Activity activity, String name) throws Exception {
            // The decor view holds the whole window, so the picture includes the bars as well as
            // the content.
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Creates the folder when it is missing; an existing folder is left as it is.
            SCREENS.mkdirs();
            File file = new File(SCREENS, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start] " + activity.getClass().getSimpleName() + " drawn to " + file);
        }
    }
}
