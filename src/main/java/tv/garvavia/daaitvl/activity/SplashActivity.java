/*
 * Shows a splash screen with a randomly picked essay line and a bouncing progress bar, then opens
 * MainActivity once two conditions hold: at least five seconds have passed and an HTTP request to
 * a check URL has returned 200. Four main-thread Handlers drive the flow, all scheduled in
 * onResume: a progress animator, a once-a-second readiness poll, a five-second minimum-time flag
 * and a 30-second failure timer. Each connectivity broadcast starts a background thread that runs
 * the HTTP check and sets the shared volatile mIsConnected flag, which the poll reads. If the
 * failure timer fires first, polling stops and a dialog offers only an exit. onPause removes the
 * receiver, the wake lock and three of the timers, and onResume schedules everything again.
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

public class SplashActivity extends Activity{
	private static String TAG = "SplashActivity";
	/**
	 * Never assigned here, so it stays false and every DEBUG-guarded log is skipped.
	 */
	private static boolean DEBUG;

	/**
	 * Volatile because the check thread in mNetworkChangeReceiver writes it while mReadyRunnable
	 * reads it on the main thread.
	 */
	private volatile boolean mIsConnected = false;
    /**
     * mIsStopped and mIsInstanceStateSaved are set by onStart, onStop and onSaveInstanceState, and
     * read only by onConfigurationChanged to decide whether margins are re-applied.
     */
    private boolean mIsStopped = false;
    private boolean mIsInstanceStateSaved = false;

    private float mTopMargin;
	private float mBottomMargin;
	private float mLeftMargin;
	private float mRightMargin;

	private float mProgressTopMargin;
	private float mProgressBottomMargin;
	private float mProgressLeftMargin;
	private float mProgressRightMargin;

	private TextView mEssayView;
	private TextView mJingSiView;

	private ProgressBar mProgressBar;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	private LinearLayout.LayoutParams mEssayParams;
	private LinearLayout.LayoutParams mJingSiParams;
	private RelativeLayout.LayoutParams mProgressParams;

	private AudioManager mAudioManager;

	private String[] mEssay;
	
	private final int READY_CHECK_INTERVAL = 1000; //check interval
	private final int PROGRESS_INTERVAL = 100; //update progress interval
	private final int NO_INTERNET_INTERVAL = 30 * 1000; // time allowed for the internet connection check before failing
	private final int MINIMUM_TIMEOUT = 5 * 1000; //minimum time the splash screen is shown
	
	/**
	 * The bar runs from 0 to 10, and the animation moves the primary progress one step per tick
	 * between 0 and 9.
	 */
	private final int PROGRESS_MAX = 10;
	private final int PROGRESS_STEP = 1;
	
	private Handler mReadyHandler = new Handler();
	private Handler mProgressHandler = new Handler();
	private Handler mFailHandler = new Handler();
	private Handler mMinimumTimeoutHandler = new Handler();

	/**
	 * Direction of the progress animation: true counts up, false counts down.
	 */
	private boolean mPositive = true;
	/**
	 * Stays true once set, so after a pause and resume only the connectivity check can still hold
	 * up the launch.
	 */
	private boolean mIsMinimumTimeOut = false;
	private boolean mPreviousNetworkConnected = false;
	private boolean mInitFail = false;
	
	/**
	 * Marks that the minimum splash display time has passed
	 */
	private Runnable mMinimumTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			mIsMinimumTimeOut = true;
		}
	};
	
	/**
	 * No internet connection within the allowed time
	 */
	private Runnable mFailRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (DEBUG) Log.d(TAG, "mFailRunnable done");
			// Stops the readiness poll so MainActivity cannot open behind the dialog if the check
			// succeeds later.
			mReadyHandler.removeCallbacks(mReadyRunnable);
			showFailInternetDialog();
		}
	};

	private Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			int currentPosition = mProgressBar.getProgress();
			int maxPosition = mProgressBar.getMax();
			
			// Bounces between 0 and max-1, with the secondary progress one step ahead. From 0 it
			// climbs to 9 over nine ticks, spends one tick flipping direction, falls back to 0
			// over nine ticks and flips again, so one cycle is 20 ticks, or 2 seconds at
			// PROGRESS_INTERVAL.
			if (mPositive) {
				if (currentPosition < (maxPosition - 1))
				{
					mProgressBar.setProgress(currentPosition + PROGRESS_STEP);
					mProgressBar.setSecondaryProgress(currentPosition + PROGRESS_STEP + 1);
				} else {
					mPositive = false;
				}
			} else {
				if (currentPosition > 0) {
					mProgressBar.setProgress(currentPosition - PROGRESS_STEP);
					mProgressBar.setSecondaryProgress(currentPosition - PROGRESS_STEP + 1);
				} else {
					mPositive = true;
				}
			}
			// Removing before posting keeps at most one pending copy, even if onResume has already
			// posted one.
			mProgressHandler.removeCallbacks(mProgressRunnable);
			mProgressHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);
		}
	};
	private Runnable mReadyRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Both conditions are needed: the minimum display time and a 200 answer from the check
			// thread. Otherwise it re-posts itself and checks again after READY_CHECK_INTERVAL.
			if (mIsMinimumTimeOut && mIsConnected)
			{
				if (DEBUG) Log.d(TAG, "mReadyRunnable done");
				// Cancels the failure timer so the no-internet dialog cannot appear after the
				// hand-off.
				mFailHandler.removeCallbacks(mFailRunnable);				
				
				//Launch MainActivity if all done
				DaAiTVApplication.doGarbageCollection();

		        finish();
				DaAiTVApplication.setReEntry(false);
				Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task
				// instead of stacking a new one.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(newIntent);

			} else {
				mReadyHandler.removeCallbacks(mReadyRunnable);
				mReadyHandler.postDelayed(mReadyRunnable, READY_CHECK_INTERVAL);
			}
			
			
		}
	};	
	
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (DEBUG) Log.d(TAG, "onReceive intent:" + intent.toString());

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				if (DEBUG) Log.d(TAG, "ConnectivityManager.CONNECTIVITY_ACTION c:" + mPreviousNetworkConnected + " f:" + mInitFail);
				// A broadcast that reports no connectivity starts no check and leaves mIsConnected
				// unchanged. Any other connectivity broadcast starts a fresh check thread.
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
				{
					if (DEBUG) Log.d(TAG, "Network Connected");
					
					Thread checkThread = new Thread(new Runnable(){
						@Override
						public void run(){
							try {
								// Runs off the main thread because a network call there throws
								// NetworkOnMainThreadException.
								URL url = new URL("https://m.splashcheck.example/");
								HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
								// Only the connect step is limited to 3 seconds; no read timeout
								// is set.
								urlc.setConnectTimeout(3000);
								urlc.connect();

								int responseCode = urlc.getResponseCode();
								urlc.disconnect();
								// A response code other than 200 leaves the flag as it was, while
								// a failed connection clears it.
								if (responseCode == 200){
									if (DEBUG) Log.d(TAG, "Internet Connected");
									mIsConnected = true;
								}
							} catch (MalformedURLException e1) {
								mIsConnected = false;
							} catch (IOException e) {
								mIsConnected = false;
							}
						}
					});
					checkThread.start();
				}
			}
			else
			{
				Log.d(TAG, "Received unexpected intent " + intent.toString());
			}
		}
	};	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG) Log.d(TAG, "onCreate: " + this);

		super.onCreate(savedInstanceState);
		DaAiTVApplication.doGarbageCollection();

		// Only non-tablet devices get an explicit orientation request, and both branches request
		// the same value.
		if (!DaAiTVApplication.isTablet()) {
			if (DaAiTVApplication.isGingerbreadOrAbove()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		setContentView(R.layout.all_splash);
		
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		// A screen-dim wake lock keeps the screen on while the splash waits. It is acquired in
		// onResume and released in onPause.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		
		setupLayout();
	
		mPreviousNetworkConnected = DaAiTVApplication.isNetworkConnected();

		Intent shareIntent = getIntent();
		String shareAction = shareIntent.getAction();
		Uri shareData = shareIntent.getData();
		if (DEBUG) Log.d(TAG, "Share shareIntent: " + shareIntent);
		if (DEBUG) Log.d(TAG, "Share action: " + shareAction);
		if (DEBUG) Log.d(TAG, "Share URI: " + shareData);		

		// A VIEW intent with data passes its channel, type and daaiid query parameters to
		// handleShareIntent. getQueryParameter returns null for any parameter that is missing.
		if (Intent.ACTION_VIEW.equals(shareAction)) 
		{
			if (shareData != null)
			{
				String channelId, type, daaiId;
				channelId = shareData.getQueryParameter("channel");
				type      = shareData.getQueryParameter("type");
				daaiId    = shareData.getQueryParameter("daaiid");
						
				if (DEBUG) Log.d(TAG, "Share type: " + type);
				if (DEBUG) Log.d(TAG, "Share channel: " + channelId);
				if (DEBUG) Log.d(TAG, "Share daaiid: " + daaiId);
				
				handleShareIntent(type, channelId, daaiId);
			}
		}
	}
	
	private void handleShareIntent(String type, String channelId, String daaiId)
	{
		if (DEBUG) Log.d(TAG, "handleShareIntent");
	}

	@Override
	public void onResume() {
		if (DEBUG) Log.d(TAG, "onResume");
		super.onResume();

		acquireWakeLock();
		resetLayout();

		// Every timer is removed before it is posted, so a resume never leaves duplicate
		// callbacks. The failure window and the minimum time both restart from this point.
		mProgressHandler.removeCallbacks(mProgressRunnable);
		mProgressHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);
		mReadyHandler.removeCallbacks(mReadyRunnable);
		mReadyHandler.postDelayed(mReadyRunnable, READY_CHECK_INTERVAL);
		mFailHandler.removeCallbacks(mFailRunnable);
		mFailHandler.postDelayed(mFailRunnable, NO_INTERNET_INTERVAL);
		mMinimumTimeoutHandler.removeCallbacks(mMinimumTimeoutRunnable);
		mMinimumTimeoutHandler.postDelayed(mMinimumTimeoutRunnable, MINIMUM_TIMEOUT);

		// Registered last, after the timers exist. The connectivity broadcast is sticky, so
		// registering normally delivers the current state at once and starts a check without
		// waiting for a change.
		registerNetworkListener();
	}

	@Override
	public void onPause() {
		if (DEBUG) Log.d(TAG, "onPause");

		// Must pair with the registration in onResume, because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterNetworkListener();
		
		mFailHandler.removeCallbacks(mFailRunnable);
		mProgressHandler.removeCallbacks(mProgressRunnable);
		mReadyHandler.removeCallbacks(mReadyRunnable);

		// The wake lock counts references, so this release must match the single acquire in
		// onResume, or it throws.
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
		mIsInstanceStateSaved = true;
		// The superclass writes into a new empty Bundle, not outState, so the framework stores no
		// view state for this activity.
		super.onSaveInstanceState(new Bundle());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (DEBUG) Log.d(TAG, "onRestoreInstanceState b:" + savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Does not call super, so Back does nothing while the splash is shown.
	 */
	@Override
	public void onBackPressed() {
		if (DEBUG) Log.d(TAG, "onBackPressed");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (DEBUG) Log.d(TAG, "onKeyDown code:" + keyCode);

		switch (keyCode) 
		{
	    // Volume keys adjust the music stream and show the system volume UI. Returning true stops
	    // further handling of the key.
	    case    KeyEvent.KEYCODE_VOLUME_UP:
	    		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI );
	    		return true;
	    		
	    case    KeyEvent.KEYCODE_VOLUME_DOWN:
			    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI );
			    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 *  Register a listener for network connectivity changes
	 */
	private void registerNetworkListener()
	{
		if (DEBUG) Log.d(TAG, "registerNetworkListener");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkChangeReceiver, filter);
	}
	
	/**
	 * Unregister the network connectivity listener
	 */
	private void unregisterNetworkListener()
	{
		if (DEBUG) Log.d(TAG, "unregisterNetworkListener");
		unregisterReceiver(mNetworkChangeReceiver);
	}
	
	private void setupLayout()
	{
		if (DEBUG) Log.d(TAG, "setupLayout");

		mEssayView = findViewById(R.id.essay);
		mJingSiView = findViewById(R.id.jingsi);

		mProgressBar = findViewById(R.id.progressbar);
		// resetLayout indexes this array, so it must not be empty.
		mEssay = getResources().getStringArray(R.array.essay);

		mProgressBar.setProgress(0);
		mProgressBar.setMax(PROGRESS_MAX);
	}

	private void resetLayout()
	{
		if (DEBUG) Log.d(TAG, "resetLayout");

		// Picks an essay with nextInt(1000) modulo the array length. For example, with 7 entries a
		// draw of 523 selects index 523 % 7 = 5.
		Random rand = new Random(System.currentTimeMillis());
		// mEssay must not be empty, or the modulo throws ArithmeticException.
		mEssayView.setText(mEssay[rand.nextInt(1000) % mEssay.length].trim());
		mJingSiView.setText(R.string.jingsi);
		
		// The layout parameters are captured here, so resetLayoutOrientation does nothing until
		// the first onResume has run.
		mEssayParams = (LinearLayout.LayoutParams)mEssayView.getLayoutParams();
		mJingSiParams = (LinearLayout.LayoutParams)mJingSiView.getLayoutParams();
		mProgressParams = (RelativeLayout.LayoutParams)mProgressBar.getLayoutParams();
		
		// Top and bottom margins keep their layout values, while left and right come from
		// dimension resources. Both text views get the essay view's margins. The float dimensions
		// are truncated by the int casts, so 24.75 px becomes 24.
		mTopMargin = mEssayParams.topMargin;
		mBottomMargin = mEssayParams.bottomMargin;
		mLeftMargin = mEssayParams.leftMargin;
		mRightMargin = mEssayParams.rightMargin;

		mProgressTopMargin = mProgressParams.topMargin;
		mProgressBottomMargin = mProgressParams.bottomMargin;
		mProgressLeftMargin = mProgressParams.leftMargin;
		mProgressRightMargin = mProgressParams.rightMargin;

		mLeftMargin = getResources().getDimension(R.dimen.splash_left_margin);
		mRightMargin = getResources().getDimension(R.dimen.splash_right_margin);
		mProgressBottomMargin = getResources().getDimension(R.dimen.splash_progress_bottom_margin);
		mProgressLeftMargin = getResources().getDimension(R.dimen.splash_progress_left_margin);
		mProgressRightMargin = getResources().getDimension(R.dimen.splash_progress_right_margin);
		
		mEssayParams.setMargins((int)mLeftMargin, (int)mTopMargin, (int)mRightMargin, (int)mBottomMargin);
		mJingSiParams.setMargins((int)mLeftMargin, (int)mTopMargin, (int)mRightMargin, (int)mBottomMargin);
		mProgressParams.setMargins((int)mProgressLeftMargin, (int)mProgressTopMargin, (int)mProgressRightMargin, (int)mProgressBottomMargin);
	}

	@Override
	public void onConfigurationChanged(Configuration c) 
	{
		if (DEBUG) Log.d(TAG, "onConfigurationChanged c:" + c);

		// Margins are re-applied from the new configuration's dimension resources only while the
		// activity is started and its state has not been saved.
		if (!mIsStopped && !mIsInstanceStateSaved) {
			resetLayoutOrientation();
			super.onConfigurationChanged(c);
		} else {
			super.onConfigurationChanged(c);
		}
	}

	private void resetLayoutOrientation() 
	{	  
		// Any of the params can still be null if a configuration change arrives before the first
		// onResume.
		if (mEssayParams == null) return;
		if (mProgressParams == null) return;
		if (mJingSiParams == null) return;

		// The same margin rules as resetLayout, applied without picking a new essay.
		mTopMargin = mEssayParams.topMargin;
		mBottomMargin = mEssayParams.bottomMargin;
		mLeftMargin = mEssayParams.leftMargin;
		mRightMargin = mEssayParams.rightMargin;

		mProgressTopMargin = mProgressParams.topMargin;
		mProgressBottomMargin = mProgressParams.bottomMargin;
		mProgressLeftMargin = mProgressParams.leftMargin;
		mProgressRightMargin = mProgressParams.rightMargin;

		mLeftMargin = getResources().getDimension(R.dimen.splash_left_margin);
		mRightMargin = getResources().getDimension(R.dimen.splash_right_margin);
		mProgressBottomMargin = getResources().getDimension(R.dimen.splash_progress_bottom_margin);
		mProgressLeftMargin = getResources().getDimension(R.dimen.splash_progress_left_margin);
		mProgressRightMargin = getResources().getDimension(R.dimen.splash_progress_right_margin);

		mEssayParams.setMargins((int)mLeftMargin, (int)mTopMargin, (int)mRightMargin, (int)mBottomMargin);
		mJingSiParams.setMargins((int)mLeftMargin, (int)mTopMargin, (int)mRightMargin, (int)mBottomMargin);
		mProgressParams.setMargins((int)mProgressLeftMargin, (int)mProgressTopMargin, (int)mProgressRightMargin, (int)mProgressBottomMargin);	
	}

    private void acquireWakeLock()
    {
        mWakeLock.acquire();
    }

    private void releaseWakeLock()
    {
        mWakeLock.release();
    }
    
    private void showFailInternetDialog()
    {
    	if (DEBUG) Log.d(TAG, "showFailInternetDialog");

		final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
	    builder.setTitle(R.string.error_code_2001);
	    builder.setIcon(R.drawable.ic_info);
	    builder.setMessage(R.string.error_code_2001_detail);
	    // Not cancelable, so the only way out is the exit button, which finishes the activity.
	    builder.setCancelable(false);
	    builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() 
	    {	      
	      @Override
	      public void onClick(DialogInterface dialog, int which) 
	      {
	    	  if (DEBUG) Log.d(TAG, "showFailInternetDialog onClick");
	    	  finish();
	      }
	    });
	    builder.show();    	
    }
}
