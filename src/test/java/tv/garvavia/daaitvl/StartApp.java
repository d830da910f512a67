package tv.garvavia.daaitvl;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the host: not a test (the default test run leaves it out).
 * It starts each launcher activity that the manifest declares, as a launcher does, prints what the
 * splash shows, plays the system's part (a connectivity broadcast, the clock passing) and follows
 * the splash to MainActivity. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        System.out.println("Application: " + context.getClass().getName());
        // A phone has a touchscreen, GPS and portrait; a TV is in the television UI mode
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // The package manager is shared, so the TV run keeps these phone features; only the
        // television UI mode added below makes it a TV.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        run(pm.getLaunchIntentForPackage(context.getPackageName()), "Phone launcher");
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Resolves the activity declared with the leanback launcher category, the one a TV
        // launcher starts.
        run(pm.getLeanbackLaunchIntentForPackage(context.getPackageName()), "TV launcher");
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        // setup takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    private static void run(Intent intent, String title) throws Exception {
        ActivityController<? extends Activity> controller = launch(intent);
        Activity splash = controller.get();
        System.out.println(title + ": started " + splash.getClass().getSimpleName());
        // Moves only the simulated clock by 0.8 s, so the progress line reports the bar at that
        // moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        System.out.println("  title:    " + ((TextView) splash.findViewById(R.id.jingsi)).getText());
        System.out.println("  essay:    " + ((TextView) splash.findViewById(R.id.essay)).getText());
        ProgressBar bar = splash.findViewById(R.id.progressbar);
        System.out.println("  progress: " + bar.getProgress() + " of " + bar.getMax() + " after 0.8 s");

        // A bare CONNECTIVITY_ACTION without EXTRA_NO_CONNECTIVITY makes the splash ask the check
        // server, as SplashTest expects.
        splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent next = null;
        // Each round sleeps 300 ms of real time for the server's answer, then moves the clock 1 s;
        // 30 rounds reach 30 s, when SplashTest sees the error dialog.
        for (int second = 1; second <= 30 && next == null; second++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("  no answer from the check server: the splash stays with its error dialog");
            return;
        }
        System.out.println("  splash finished: " + splash.isFinishing());
        // The splash is taken down before MainActivity starts, as it has already finished itself.
        controller.pause().stop().destroy();
        // next is the intent the splash started; launch resolves it to its class.
        Activity main = launch(next).get();
        System.out.println("  started " + main.getClass().getSimpleName() + ", loading "
                + shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
