/*
 * Caches process-wide services on startup and exposes them through static helpers that the rest of
 * the app calls without a Context. onCreate fills the static fields: the instance itself, default
 * preferences, the local broadcast manager, the connectivity and window managers, resources and
 * package data. Callers can then route in-app broadcasts, test API-level ranges, read the tablet
 * resource flag and check connectivity. Helpers that dereference cached services assume onCreate
 * has already run. The broadcast helpers instead do nothing while the manager is still null, and
 * getInstance throws. onTerminate clears the instance and two of the service fields.
 */
package tv.garvavia.daaitvl;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DaAiTVApplication extends Application {

    private static String TAG = DaAiTVApplication.class.getSimpleName();
    private static boolean DEBUG = BuildConfig.DEBUG;

    public static final int MODE_NULL = -1;

    public static final int READ_TIMEOUT = 1000 * 6;
    /**
     * Works out to 1000 * 60 * 24 = 1,440,000 ms, which is 24 minutes.
     */
    public static final int CACHE_TIMEOUT = 1000 * 60 * 24;
    public static final int RETRY_TIMES = 20;
    public static final int MAX_CONNECTIONS = 20;

    private static DaAiTVApplication mInstance;
    private static LocalBroadcastManager mLocalBroadcastManager;
    private static WindowManager mWindowManager;

    private static SharedPreferences mPreferences;
    private static Resources mResources;
    private static PackageManager mPackageManager;
    private static PackageInfo mPackageInfo;
    private static String mPackageName;
    /**
     * mIsTablet is refreshed on every isTablet call. mIsReEntry starts false and changes only
     * through setReEntry.
     */
    private static boolean mIsTablet, mIsReEntry = false;
    private static ConnectivityManager mConnectivityManager;
    private static DisplayMetrics mMetrics;

    /**
     * SimpleDateFormat keeps mutable parse state, so this shared static instance needs external
     * synchronization if several threads use it.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static TimeZone mTimeZone = TimeZone.getTimeZone("Asia/Taipei");

    private static boolean DATA_TRACK = true;
    private static boolean EMULATOR = false;

    @Override
    public void onCreate() {
        if (DEBUG)
            Log.d(TAG, "onCreate: " + this);
        super.onCreate();
        // From here on getInstance returns this object instead of throwing.
        mInstance = this;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        mResources = getResources();
        mPackageManager = getPackageManager();
        mPackageName = getPackageName();
        // If the lookup fails, mPackageInfo stays null and startup carries on.
        try {
            mPackageInfo = mPackageManager.getPackageInfo(
                    mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The metrics object starts empty, and nothing in this class fills it.
        mMetrics = new DisplayMetrics();

        // Produces output only in debug builds, so release startup does no work here.
        checkCpuType();
    }

    @Override
    public void onLowMemory() {
        if (DEBUG) Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        if (DEBUG) Log.d(TAG, "onTerminate");
        // After this, getInstance throws IllegalStateException and getApplicationName returns
        // null.
        mInstance = null;
        mConnectivityManager = null;
        mWindowManager = null;
        super.onTerminate();
    }

    private static void checkInstance() {
        if (DEBUG) Log.d(TAG, "checkInstance");
        if (mInstance == null)
            throw new IllegalStateException("No DaaiTVApplication instance");
    }

    public static DaAiTVApplication getInstance() {
        if (DEBUG) Log.d(TAG, "getInstance");
        checkInstance();
        return mInstance;
    }

    /**
     * Unlike getInstance, this returns null instead of throwing when there is no instance. It
     * yields the package name, not a display label.
     */
    public static String getApplicationName() {
        DaAiTVApplication instance = mInstance;
        if (instance == null) {
            return null;
        }
        return instance.getPackageName();
    }

    public static boolean isReEntry() {
        return mIsReEntry;
    }

    public static void setReEntry(boolean isReEntry) {
        mIsReEntry = isReEntry;
    }

    private void checkCpuType() {
        // From API 21 every supported ABI is listed. Older releases expose only the primary and
        // secondary ABI fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (DEBUG) {
                String[] abis = Build.SUPPORTED_ABIS;
                StringBuilder builder = new StringBuilder();
                if (abis != null) {
                    for (String s : abis) {
                        builder.append(s);
                        builder.append(" ");
                    }
                }
                Log.d(TAG, "checkCpuType supported abis: " + builder);
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "checkCpuType t:" + Build.CPU_ABI + " a2:"
                        + Build.CPU_ABI2);
            }
        }
    }

    /**
     * An intent sent before onCreate has set the manager is silently dropped. The same holds for
     * receiver registration below.
     */
    public static void sendLocalBroadcast(Intent intent) {
        if (mLocalBroadcastManager == null) {
            return;
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver,
                                             IntentFilter filter) {
        if (mLocalBroadcastManager == null) {
            return;
        }
        mLocalBroadcastManager.registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (mLocalBroadcastManager == null) {
            return;
        }
        mLocalBroadcastManager.unregisterReceiver(receiver);
    }

    public static boolean isGingerbreadOrBelow() {
        // Covers API 10 and below. isGingerbreadOrAbove starts at API 9, so both are true on APIs
        // 9 and 10.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean isGingerbreadOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreoOrAbove() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return false;
        }

    }

    public static boolean isFroyoOrGingerbread() {
        // True only for APIs 8, 9 and 10.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1);
    }

    public static boolean isIceCreamOrBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isIceCreamOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBeanMrOneOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void doGarbageCollection() {
        // Both branches ask the runtime to finalize, then collect. Either call is only a request,
        // and the VM may ignore it.
        if (isMarshmallowOrAbove()) {
            Runtime.getRuntime().runFinalization();
            Runtime.getRuntime().gc();
        } else {
            System.runFinalization();
            System.gc();
        }
    }

    public static boolean isTablet() {
        // Reads the resource on each call and overwrites the cached flag. This needs mResources,
        // which is set in onCreate.
        mIsTablet = mResources.getBoolean(R.bool.tablet);
        return mIsTablet;
    }

    public static boolean isNetworkConnected() {
        // When there is no active network the result is false; otherwise the network's own
        // connected state decides.
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }
}
