/*
 * Drives the app under Robolectric: finds the launcher activity through the package manager's
 * launch intent, creates and resumes it, runs main-looper work for five seconds, then pauses,
 * stops and destroys it and runs the looper one more second.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, run by `mvn -q test -Dtest=AppHost`: launches the manifest's launcher activity,
 * keeps the main looper turning for a few seconds, then pauses, stops and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The intent's component names the launcher class, which is loaded by reflection; the cast
        // is unchecked.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        turnMainLooper(5000);
        controller.pause().stop().destroy();
        turnMainLooper(1000);
    }

    private static void turnMainLooper(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // idle runs the work queued on the main looper, and the sleep lets background threads
            // move on between turns.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
