/*
 * Shows a splash screen with a randomly chosen essay and a bouncing progress bar, and moves on to
 * the main activity only once two flags are both set: the 5 s minimum-time flag and the flag set
 * by a background HTTP probe that saw a 200 response. onResume starts four main-thread timers: the
 * progress animation every 100 ms, a readiness poll every 1 s, the 5 s minimum-time runnable and a
 * 30 s failure timeout. The connectivity receiver registered there is what starts the probe
 * threads. Whichever of the readiness poll or the failure timeout completes first cancels the
 * other, giving either the hand-off or the no-internet dialog. onPause unregisters the receiver,
 * stops three of the timers and releases the wake lock taken in onResume.
 */
package tv.garvavia.daaitvl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import tv.garvavia.daaitvl.DaAiTVApplication;
import tv.garvavia.daaitvl.R;

/**
 * onResume reposts the timers but resets neither the connected flag nor the minimum-time flag, so
 * a second resume after the 5 s mark can hand off on its first 1 s check.
 */
public class TvSplashActivity extends Activity {

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private static String TAG = TvSplashActivity.class.getSimpleName();
    /**
     * Guards every log call in the class except the unexpected-intent log in the receiver, which
     * always logs.
     */
    private static boolean DEBUG = false;


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    // ////////////////////////////////////////////////////////////////////////////////////////////
    // State
    private volatile boolean mIsConnected = false;
    /**
     * Set in onStop and cleared in onStart. Together with the saved-state flag below, it makes
     * onConfigurationChanged skip the relayout while the screen is stopped or after its state has
     * been saved.
     */
    private boolean mIsStopped = false;
    private boolean mIsInstanceStateSaved = false;

    // Timing
    private final int READY_CHECK_INTERVAL = 1 * 1000;
    private final int PROGRESS_INTERVAL = 100;
    /**
     * Both values are in milliseconds. After 30 s without a hand-off the failure dialog is shown,
     * and no hand-off can happen before 5 s even if the probe succeeds at once.
     */
    private final int NO_INTERNET_INTERVAL = 30 * 1000;
    private final int MINIMUM_TIMEOUT = 5 * 1000;

    /**
     * The bar runs from 0 to 10 in steps of 1, and each position is held for one 100 ms tick.
     */
    private final int PROGRESS_MAX = 10;
    private final int PROGRESS_STEP = 1;

    /**
     * These handlers are created during field initialisation on the main thread, so all four
     * runnables run on the main looper and never race each other. Only the probe threads touch
     * state from another thread.
     */
    private Handler mReadyHandler = new Handler();
    private Handler mProgressHandler = new Handler();
    private Handler mFailHandler = new Handler();
    private Handler mMinimumTimeoutHandler = new Handler();

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private AudioManager mAudioManager;

    // Data
    private boolean mPositive = true;
    /**
     * Set to true by the minimum-timeout runnable; nothing in this class sets it back to false.
     */
    private boolean mIsMinimumTimeOut = false;
    private boolean mPreviousNetworkConnected = false;
    private boolean mInitFail = false;

    // Layout
    private String[] mEssay;
    private TextView mJingSiView;
    private TextView mEssayView;
    private ProgressBar mProgressBar;
    private LinearLayout.LayoutParams mJingSiParams;
    private LinearLayout.LayoutParams mEssayParams;
    private RelativeLayout.LayoutParams mProgressParams;
    private float mTopMargin;
    private float mBottomMargin;
    private float mLeftMargin;
    private float mRightMargin;
    private float mProgressTopMargin;
    private float mProgressBottomMargin;
    private float mProgressLeftMargin;
    private float mProgressRightMargin;

    /**
     * Runs once, 5 s after onResume, and only sets the flag. The readiness poll notices it on its
     * next 1 s check.
     */
    private Runnable mMinimumTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mIsMinimumTimeOut = true;
        }
    };

    /**
     * Fires 30 s after onResume unless the readiness poll succeeded first and removed it. It stops
     * the poll before showing the dialog, so the activity cannot hand off to the main screen
     * behind the dialog.
     */
    private Runnable mFailRunnable = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) Log.d(TAG, "mFailRunnable done");
            mReadyHandler.removeCallbacks(mReadyRunnable);
            showFailInternetDialog();
        }
    };

    /**
     * Reposts itself every 100 ms until onPause removes it. Starting from 0 going up, ticks set
     * progress/secondary to 1/2, 2/3 and so on up to 9/10; the tick at 9 only flips direction.
     * Going down, ticks set 8/9 down to 0/1, and the tick at 0 flips again. One full bounce
     * therefore takes 20 ticks, or 2 s.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = mProgressBar.getProgress();
            int max = mProgressBar.getMax();

            // Bounce the progress back and forth
            if (mPositive) {
                // Stops at max-1 so the secondary value (progress + PROGRESS_STEP + 1) never goes
                // past max. At 9 the direction flips and that tick draws nothing new.
                if (progress < max - 1) {
                    mProgressBar.setProgress(progress + PROGRESS_STEP);
                    mProgressBar.setSecondaryProgress(progress + PROGRESS_STEP + 1);
                } else {
                    mPositive = false;
                }
            } else {
                // Going down, the secondary value is set to the old progress, so it stays exactly
                // one above the primary value in both directions.
                if (progress > 0) {
                    mProgressBar.setProgress(progress - PROGRESS_STEP);
                    mProgressBar.setSecondaryProgress(progress);
                } else {
                    mPositive = true;
                }
            }
            
            // Removing before reposting leaves at most one pending copy, even if onResume has
            // already queued one.
            mProgressHandler.removeCallbacks(mProgressRunnable);
            mProgressHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);
        }
    };


    /**
     * Polls once a second and proceeds only when both the minimum-time flag and the connected flag
     * are set; otherwise it reposts itself. The hand-off happens at most one poll interval after
     * whichever of the two flags is set last.
     */
    private Runnable mReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsMinimumTimeOut && mIsConnected) {
                if (DEBUG) Log.d(TAG, "mReadyRunnable done");
                // Cancelling the failure timeout first keeps the no-internet dialog from appearing
                // over a finishing activity.
                mFailHandler.removeCallbacks(mFailRunnable);
                DaAiTVApplication.doGarbageCollection();
                // finish() only schedules the teardown, so the calls below still run. CLEAR_TOP
                // with SINGLE_TOP brings an existing main activity in the task forward instead of
                // stacking a second one.
                finish();
                DaAiTVApplication.setReEntry(false);
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
            } else {
                mReadyHandler.removeCallbacks(mReadyRunnable);
                mReadyHandler.postDelayed(mReadyRunnable, READY_CHECK_INTERVAL);
            }
        }
    };

    /**
     * Runs on the main thread for each connectivity broadcast while registered, that is between
     * onResume and onPause. A reported connection does not mark the device online by itself; it
     * only starts a probe thread, and that thread sets the flag.
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Log.d(TAG, "onReceive intent:" + intent.toString());

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (DEBUG) Log.d(TAG, "ConnectivityManager.CONNECTIVITY_ACTION c:" + mPreviousNetworkConnected + " f:" + mInitFail);
                // A missing no-connectivity extra is read as false, so such a broadcast also
                // starts a probe. A broadcast that reports no connectivity starts nothing and
                // leaves the flag as it was. Each qualifying broadcast starts its own thread, so
                // several probes can run at once, and the last one to write the volatile flag
                // wins.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if (DEBUG) Log.d(TAG, "Network Connected");
                    // Verify internet access by reaching the server
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL("https://m.streaming-portal.example/");
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                // Connecting is limited to 3 s. A probe that cannot reach the
                                // server in that time ends in the IOException branch.
                                conn.setConnectTimeout(3000);
                                conn.connect();
                                // Only HTTP 200 marks the device online; any other status leaves
                                // the flag unchanged, neither setting nor clearing it.
                                if (conn.getResponseCode() == 200) {
                                    if (DEBUG) Log.d(TAG, "Internet Connected");
                                    mIsConnected = true;
                                }
                                conn.disconnect();
                            } catch (MalformedURLException e) {
                                // Any failure to build the URL or reach the server clears the
                                // flag, so a later failing probe can undo an earlier success
                                // before the poll sees it.
                                mIsConnected = false;
                            } catch (IOException e) {
                                mIsConnected = false;
                            }
                        }
                    });
                    thread.start();
                }
            } else {
                // Only the connectivity action is registered, so this branch logs any other intent
                // that reaches the receiver, even when debugging is off.
                Log.d(TAG, "Received unexpected intent " + intent.toString());
            }
        }
    };


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public TvSplashActivity() {
        super();
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle
    // ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate: " + this);
        super.onCreate(savedInstanceState);

        // Garbage collection
        DaAiTVApplication.doGarbageCollection();

        // Let the system choose the orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Set content view
        setContentView(R.layout.all_splash);

        // Power and audio
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Created once here and acquired and released in onResume and onPause. It keeps the screen
        // on, possibly dimmed, during the wait of up to 30 s.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                TAG);

        // Setup layout
        setupLayout();

        // Network status
        mPreviousNetworkConnected = DaAiTVApplication.isNetworkConnected();

        // Onboard share intent if it exists
        Intent shareIntent = getIntent();
        // Only an ACTION_VIEW intent that carries a data URI is treated as a shared link; a plain
        // launch has neither and skips the block.
        String action = shareIntent.getAction();
        Uri uri = shareIntent.getData();
        if (DEBUG) Log.d(TAG, "Share shareIntent: " + shareIntent);
        if (DEBUG) Log.d(TAG, "Share action: " + action);
        if (DEBUG) Log.d(TAG, "Share URI: " + uri);
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            // Each query parameter is null when the URI lacks it, and those nulls are passed on
            // unchanged.
            String type = uri.getQueryParameter("type");
            String channel = uri.getQueryParameter("channel");
            String daaiId = uri.getQueryParameter("daaiid");
            if (DEBUG) Log.d(TAG, "Share type: " + type);
            if (DEBUG) Log.d(TAG, "Share channel: " + channel);
            if (DEBUG) Log.d(TAG, "Share daaiid: " + daaiId);
            handleShareIntent(type, channel, daaiId);
        }
    }


    /**
     * Its body reads none of its arguments and only logs under DEBUG, so the splash proceeds to
     * the main screen the same way with or without a shared link.
     */
    private void handleShareIntent(String type, String channelId, String daaiId) {
        if (DEBUG) Log.d(TAG, "handleShareIntent");
    }


    @Override
    public void onResume() {
        if (DEBUG) Log.d(TAG, "onResume");
        super.onResume();

        acquireWakeLock();
        // Runs on every resume, so returning to the screen shows a newly picked essay.
        resetLayout();

        // Check progress bar
        mProgressHandler.removeCallbacks(mProgressRunnable);
        mProgressHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);

        // Ready flow control
        mReadyHandler.removeCallbacks(mReadyRunnable);
        mReadyHandler.postDelayed(mReadyRunnable, READY_CHECK_INTERVAL);

        // Fail control
        mFailHandler.removeCallbacks(mFailRunnable);
        mFailHandler.postDelayed(mFailRunnable, NO_INTERNET_INTERVAL);

        // Minimum timeout
        mMinimumTimeoutHandler.removeCallbacks(mMinimumTimeoutRunnable);
        mMinimumTimeoutHandler.postDelayed(mMinimumTimeoutRunnable, MINIMUM_TIMEOUT);

        // Network
        registerNetworkListener();
    }


    @Override
    public void onPause() {
        if (DEBUG) Log.d(TAG, "onPause");
        // Unregistering first stops new probes. Probe threads already running continue and may
        // still set the connected flag while paused.
        unregisterNetworkListener();

        // Extra
        mFailHandler.removeCallbacks(mFailRunnable);
        mProgressHandler.removeCallbacks(mProgressRunnable);
        mReadyHandler.removeCallbacks(mReadyRunnable);

        // Wake locks are reference counted by default, so this release must pair one-to-one with
        // the acquire in onResume; releasing a lock that is not held throws.
        releaseWakeLock();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (DEBUG) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart() {
        if (DEBUG) Log.d(TAG, "onStart");
        super.onStart();

        // After a restart the screen again qualifies for relayout on configuration changes.
        mIsStopped = false;
        mIsInstanceStateSaved = false;
    }

    @Override
    public void onStop() {
        if (DEBUG) Log.d(TAG, "onStop");
        mIsStopped = true;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DEBUG) Log.d(TAG, "onSaveInstanceState b:" + outState);

        // The superclass writes into a new empty Bundle, so the state it saves never reaches
        // outState, and only the flag records that saving happened.
        mIsInstanceStateSaved = true;
        super.onSaveInstanceState(new Bundle());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onRestoreInstanceState b:" + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Handle Event
    // ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Because super is not called, the back key does nothing. The activity finishes itself
        // only through the hand-off or through the failure dialog's exit button.
        if (DEBUG) Log.d(TAG, "onBackPressed");

        // Back button is ignored
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (DEBUG) Log.d(TAG, "onKeyDown code:" + keyCode);

        // Volume keys adjust the media stream, show the system volume UI and are consumed by
        // returning true. All other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Start Register Network Listener
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void registerNetworkListener() {
        if (DEBUG) Log.d(TAG, "registerNetworkListener");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, intentFilter);
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Start Unregister Network Listener
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void unregisterNetworkListener() {
        if (DEBUG) Log.d(TAG, "unregisterNetworkListener");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This relies on every onPause following an onResume that registered it.
        unregisterReceiver(mNetworkChangeReceiver);
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Start Setup Layout
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void setupLayout() {
        if (DEBUG) Log.d(TAG, "setupLayout");

        // The layout must contain these three ids. resetLayout later casts the essay and quote
        // params to LinearLayout params and the bar's params to RelativeLayout params, so moving
        // these views under other parents would throw ClassCastException.
        mEssayView = findViewById(R.id.essay);
        mJingSiView = findViewById(R.id.jingsi);
        mProgressBar = findViewById(R.id.progressbar);

        mEssay = getResources().getStringArray(R.array.essay);

        // The max of 10 set here is read back by the progress runnable on every tick.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(PROGRESS_MAX);
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Start Reset Layout
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void resetLayout() {
        if (DEBUG) Log.d(TAG, "resetLayout");

        // Seeded with the current time. With 7 essays and nextInt returning 523, the index is 523
        // % 7 = 5. An empty essay array makes the modulo divide by zero and throw
        // ArithmeticException.
        Random rand = new Random(System.currentTimeMillis());
        mEssayView.setText(mEssay[rand.nextInt(1000) % mEssay.length].trim());
        mJingSiView.setText(R.string.jingsi);

        // These params are cached in fields only here, so resetLayoutOrientation does nothing
        // until this method has run once.
        mEssayParams = (LinearLayout.LayoutParams) mEssayView.getLayoutParams();
        mJingSiParams = (LinearLayout.LayoutParams) mJingSiView.getLayoutParams();
        mProgressParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();

        // Top and bottom margins come from the params as they stand, while left and right are
        // overwritten just below from dimension resources.
        mTopMargin = mEssayParams.topMargin;
        mBottomMargin = mEssayParams.bottomMargin;
        mLeftMargin = mEssayParams.leftMargin;
        mRightMargin = mEssayParams.rightMargin;

        mProgressTopMargin = mProgressParams.topMargin;
        mProgressBottomMargin = mProgressParams.bottomMargin;
        mProgressLeftMargin = mProgressParams.leftMargin;
        mProgressRightMargin = mProgressParams.rightMargin;

        // getDimension returns pixels as a float, and the casts below truncate them, so 24.7
        // becomes 24. The progress bar keeps only its top margin from the layout; its other three
        // sides come from resources.
        mLeftMargin = getResources().getDimension(R.dimen.splash_left_margin);
        mRightMargin = getResources().getDimension(R.dimen.splash_right_margin);
        mProgressBottomMargin = getResources().
                getDimension(R.dimen.splash_progress_bottom_margin);
        mProgressLeftMargin = getResources().
                getDimension(R.dimen.splash_progress_left_margin);
        mProgressRightMargin = getResources().
                getDimension(R.dimen.splash_progress_right_margin);

        // Essay
        mEssayParams.setMargins((int) mLeftMargin, (int) mTopMargin, (int) mRightMargin, (int) mBottomMargin);
        // The quote view gets the same four margins as the essay view.
        mJingSiParams.setMargins((int) mLeftMargin, (int) mTopMargin, (int) mRightMargin, (int) mBottomMargin);

        // Progress
        mProgressParams.setMargins((int) mProgressLeftMargin, (int) mProgressTopMargin, (int) mProgressRightMargin, (int) mProgressBottomMargin);
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        if (DEBUG) Log.d(TAG, "onConfigurationChanged c:" + c);

        // When stopped or after state was saved, only the default handling runs; otherwise the
        // margins are recomputed before super is called.
        if (mIsStopped || mIsInstanceStateSaved) {
            super.onConfigurationChanged(c);
        } else {
            // Resize the layout
            resetLayoutOrientation();
            super.onConfigurationChanged(c);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Start Reset Orientation Layout
    // ////////////////////////////////////////////////////////////////////////////////////////////
    private void resetLayoutOrientation() {
        // The cached params are null until resetLayout has run in onResume, so a configuration
        // change before the first resume returns here without touching the layout.
        if (mEssayParams == null) return;
        if (mProgressParams == null) return;
        if (mJingSiParams == null) return;

        mTopMargin = mEssayParams.topMargin;
        mBottomMargin = mEssayParams.bottomMargin;
        mLeftMargin = mEssayParams.leftMargin;
        mRightMargin = mEssayParams.rightMargin;

        mProgressTopMargin = mProgressParams.topMargin;
        mProgressBottomMargin = mProgressParams.bottomMargin;
        mProgressLeftMargin = mProgressParams.leftMargin;
        mProgressRightMargin = mProgressParams.rightMargin;

        // Dimensions are read again so the values for the new configuration replace those set
        // earlier. Unlike resetLayout, this leaves the text as it is and does not pick a new
        // essay.
        mLeftMargin = getResources().getDimension(R.dimen.splash_left_margin);
        mRightMargin = getResources().getDimension(R.dimen.splash_right_margin);
        mProgressBottomMargin = getResources().
                getDimension(R.dimen.splash_progress_bottom_margin);
        mProgressLeftMargin = getResources().
                getDimension(R.dimen.splash_progress_left_margin);
        mProgressRightMargin = getResources().
                getDimension(R.dimen.splash_progress_right_margin);

        // Essay
        mEssayParams.setMargins((int) mLeftMargin, (int) mTopMargin, (int) mRightMargin, (int) mBottomMargin);
        mJingSiParams.setMargins((int) mLeftMargin, (int) mTopMargin, (int) mRightMargin, (int) mBottomMargin);

        // Progress
        mProgressParams.setMargins((int) mProgressLeftMargin, (int) mProgressTopMargin, (int) mProgressRightMargin, (int) mProgressBottomMargin);
    }


    private void acquireWakeLock() {
        mWakeLock.acquire();
    }


    private void releaseWakeLock() {
        mWakeLock.release();
    }


    /**
     * Called only from the failure timeout, after the readiness poll has been stopped. The dialog
     * cannot be cancelled, so its single button, which finishes the activity, is the only way out.
     */
    private void showFailInternetDialog() {
        if (DEBUG) Log.d(TAG, "showFailInternetDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(TvSplashActivity.this);
        builder.setTitle(R.string.error_code_2001);
        builder.setIcon(R.drawable.ic_info);

        builder.setMessage(R.string.error_code_2001_detail);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DEBUG) Log.d(TAG, "showFailInternetDialog onClick");
                finish();
            }
        });

        builder.show();
    }
}
