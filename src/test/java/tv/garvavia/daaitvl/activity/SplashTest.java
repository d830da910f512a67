/*
 * Runs every test twice, once per launcher category. Each run resolves the category through the
 * package manager and asserts which splash activity the manifest maps it to before building that
 * activity. The tests cover the splash text, wake lock and progress bar, the handoff to
 * MainActivity after the server check, and the error dialog when no answer comes. They also cover
 * volume and back keys, margins set again on configuration changes, and starting from a shared
 * link. Simulated time moves by idling the main looper, while Thread.sleep gives the background
 * check real time to finish.
 */
package tv.garvavia.daaitvl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import tv.garvavia.daaitvl.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both splash screens, each started from its launcher category as the manifest declares it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SplashTest {

    /**
     * {0} names each run after its category, so a failure shows which launcher it came from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> launchers() {
        return Arrays.asList(new Object[][] {
                {Intent.CATEGORY_LAUNCHER, SplashActivity.class},
                {Intent.CATEGORY_LEANBACK_LAUNCHER, TvSplashActivity.class}});
    }

    private final String mCategory;
    private final Class<?> mExpected;

    public SplashTest(String category, Class<?> expected) {
        mCategory = category;
        mExpected = expected;
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // Restricting the intent to this package makes resolution pick only this app's activities.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        // Fails when the manifest maps the category to a different activity than this run expects.
        assertEquals(mExpected.getName(), name);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    private ActivityController<? extends Activity> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(mCategory));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsEssayAndBouncingProgressWithWakeLock() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity splash = controller.get();
        String essay = ((TextView) splash.findViewById(R.id.essay)).getText().toString();
        boolean found = false;
        // The essay shown must equal one of the array's entries once they are trimmed.
        for (String entry : splash.getResources().getStringArray(R.array.essay)) {
            found |= entry.trim().equals(essay);
        }
        assertTrue(essay, found);
        assertEquals(splash.getString(R.string.jingsi), ((TextView) splash.findViewById(R.id.jingsi)).getText().toString());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the splash is visible, and the pause at the end must release
        // it.
        assertTrue(wakeLock.isHeld());

        ProgressBar bar = splash.findViewById(R.id.progressbar);
        // Progress is read 900, 1900 and 2100 ms after start; the drop from 9 to 0, with secondary
        // progress going from 10 to 1, shows the bar starting over rather than stopping.
        idle(900);
        assertEquals(9, bar.getProgress());
        assertEquals(10, bar.getSecondaryProgress());
        idle(1000);
        assertEquals(0, bar.getProgress());
        assertEquals(1, bar.getSecondaryProgress());
        idle(200);
        assertEquals(1, bar.getProgress());

        controller.pause();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void serverAnswerOpensMainActivityOnceFiveSecondsHavePassed() throws Exception {
        Activity splash = launch().get();
        splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        // The server check runs off the main looper, so this waits up to 100 × 100 ms of real time
        // for mIsConnected.
        for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getField(splash, "mIsConnected"); i++) {
            Thread.sleep(100);
        }
        assertTrue("the check server answered 200", (Boolean) ReflectionHelpers.getField(splash, "mIsConnected"));
        // A connection alone is not enough: at 4900 ms no activity has started, and 1000 ms later
        // MainActivity has.
        idle(4900);
        assertNull(shadowOf(splash).getNextStartedActivity());

        idle(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(splash.isFinishing());
        // Another 30 s brings no error dialog, so a successful check leaves no error timer behind.
        idle(30000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutServerAnswerErrorDialogExits() throws Exception {
        Activity splash = launch().get();
        // EXTRA_NO_CONNECTIVITY makes the broadcast report no network, so the check gets no
        // answer.
        splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle(0);
        // Real time for the background check to give up before simulated time moves on.
        Thread.sleep(1500);
        // The dialog is due only at the 30 s mark: none after 29000 ms, one after 1000 ms more.
        idle(29000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.error_code_2001), shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(R.string.error_code_2001_detail), shadowOf(dialog).getMessage().toString());
        assertEquals(R.drawable.ic_info, shadowOf(dialog).getIconId());
        assertEquals(splash.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.onBackPressed();
        assertTrue("back leaves the dialog up, as its exit is the only way on", dialog.isShowing());
        // Exit finishes the splash without starting MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void volumeKeysChangeMusicVolumeAndBackIsIgnored() throws Exception {
        Activity splash = launch().get();
        AudioManager audio = (AudioManager) splash.getSystemService(Activity.AUDIO_SERVICE);
        // Volume 5, then one step up gives 6 and two steps down give 4; true from onKeyDown shows
        // each key was handled.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back does not close the splash, so it cannot be left before the check ends.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
    }

    /** Clears the margins, changes the configuration and tells whether the splash set them again. */
    private static boolean marginsReapplied(ActivityController<? extends Activity> controller) {
        // Zeroes three margins, flips the orientation and compares each margin with its dimension
        // resource.
        Activity splash = controller.get();
        LinearLayout.LayoutParams essay = (LinearLayout.LayoutParams) splash.findViewById(R.id.essay).getLayoutParams();
        LinearLayout.LayoutParams jingsi = (LinearLayout.LayoutParams) splash.findViewById(R.id.jingsi).getLayoutParams();
        RelativeLayout.LayoutParams progress = (RelativeLayout.LayoutParams) splash.findViewById(R.id.progressbar).getLayoutParams();
        essay.leftMargin = jingsi.rightMargin = progress.bottomMargin = 0;
        Configuration changed = new Configuration(splash.getResources().getConfiguration());
        changed.orientation = changed.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(changed);
        boolean reapplied = essay.leftMargin == (int) splash.getResources().getDimension(R.dimen.splash_left_margin)
                && jingsi.rightMargin == (int) splash.getResources().getDimension(R.dimen.splash_right_margin)
                && progress.bottomMargin == (int) splash.getResources().getDimension(R.dimen.splash_progress_bottom_margin);
        // A partial result fails: either all three margins were set again or all are still zero.
        assertTrue(reapplied || essay.leftMargin + jingsi.rightMargin + progress.bottomMargin == 0);
        return reapplied;
    }

    @Test
    public void configurationChangeReappliesMarginsWhileVisible() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        assertTrue(marginsReapplied(controller));
        controller.pause().stop();
        assertFalse(marginsReapplied(controller));
        controller.restart().start().resume();
        assertTrue(marginsReapplied(controller));
        controller.pause().saveInstanceState(new Bundle());
        assertFalse(marginsReapplied(controller));
    }

    @Test
    public void sharedLinkOpensTheSplash() throws Exception {
        // A VIEW intent for a share link aimed at this run's splash must open it, and the daaiid
        // query reaches the activity unchanged.
        Activity splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://m.video-portal.example/share?type=vod&channel=1&daaiid=42"))
                .setClass(RuntimeEnvironment.getApplication(), mExpected)).get();
        assertFalse(splash.isFinishing());
        assertEquals("42", splash.getIntent().getData().getQueryParameter("daaiid"));
    }
}
