/*
 * Shows one screen built around a WebView that loads a remote portal page, with a query string
 * that marks the device as a TV or a phone. A custom chrome client moves video into a separate
 * layout for fullscreen, and this activity toggles the window flags in its callback. Downloads
 * started by the page go to DownloadManager after a storage-permission check. Request code 2 ties
 * that check to onRequestPermissionsResult. Back presses go first to the chrome client, then to
 * WebView history, then to an exit dialog. An inner WebViewClient keeps navigation in the WebView
 * and shows a loading dialog per page, and a receiver shows network-status Snackbars.
 */
package tv.garvavia.daaitvl.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.Scanner;

import tv.garvavia.daaitvl.BuildConfig;
import tv.garvavia.daaitvl.R;

public class MainActivity extends AppCompatActivity {

    private static String TAG = MainActivity.class.getSimpleName();
    private static boolean DEBUG = BuildConfig.DEBUG;

    private Context mContext;
    private Activity mActivity;

    private CoordinatorLayout mCLayout;
    private VideoEnabledWebView mWebView;
    private VideoEnabledWebChromeClient mWebChromeClient;

    private ViewGroup mVideoLayout;
    private View mNonVideoLayout;

    /**
     * The device query string is appended once in onCreate. onBackPressed compares the current URL
     * against the resulting full value.
     */
    private String appUrl = "https://m.video-portal.example/v2/";
    /**
     * Written by the download listener and read by downloadAppFile, possibly later from the
     * permission callback.
     */
    private String appDownloadUrl = "";

    //
    // Android Method
    //
    private boolean isHdmiSwitchSet() {
        // Falls back to the second sysfs path only when the first does not exist.
        File switchFile = new File("/sys/devices/virtual/switch/hdmi/state");
        if (!switchFile.exists()) {
            switchFile = new File("/sys/class/switch/hdmi/state");
        }

        try {
            Scanner scanner = new Scanner(switchFile);
            // Only the first integer in the file counts: "1" gives true and "0" gives false.
            int state = scanner.nextInt();
            scanner.close();
            return state > 0;
        } catch (Exception e) {
            // A missing or unreadable switch file counts as no HDMI connection
            return false;
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below can find anything.
        setContentView(R.layout.activity_main);
        mContext = getApplicationContext();
        mActivity = this;

        mCLayout = findViewById(R.id.coordinator_layout);

        mWebView = findViewById(R.id.webView);

        // Initialize the VideoEnabledWebChromeClient and set event handlers
        mNonVideoLayout = findViewById(R.id.nonVideoLayout);
        mVideoLayout = findViewById(R.id.videoLayout);
        // Inflated without a parent and handed to the chrome client, which owns where it is shown.
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        // The empty onProgressChanged override discards progress updates and skips the parent
        // implementation.
        mWebChromeClient = new VideoEnabledWebChromeClient(mNonVideoLayout, mVideoLayout, loadingView, mWebView, mActivity)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    // Hide the status bar.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Entering fullscreen hides the status bar and keeps the screen awake during
                    // playback. The low-profile flag dims the system bars.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else { // Show the status bar.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Clearing each bit with &= ~ leaves all other window flags untouched.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebView.setWebViewClient(new InsideWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Together with the next setting, this lets page script open new windows without a user
        // gesture.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets video autoplay without a tap. The setter exists from API 17, hence the guard.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, third-party cookies must be enabled per WebView. Blocking mixed content
            // stops an HTTPS page from loading HTTP subresources. Older releases only have the
            // global accept flag.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This setting is process-wide, covers every WebView, and does not depend on DEBUG.
            VideoEnabledWebView.setWebContentsDebuggingEnabled(true);
        }

        // Page script reaches WebAppInterface as the global object "Android". From API 17 only its
        // @JavascriptInterface methods are exposed.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        //設定下載監聽
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Kept in a field because the download may run later, from
                // onRequestPermissionsResult, once permission is granted.
                appDownloadUrl = url; //for download app

                // When permission is missing, the check asks for it and returns false. The
                // download then resumes in the permission callback instead of here.
                if(isWriteStoragePermissionGranted()){
                    downloadAppFile();
                }
            }
        });

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // Checks run in order and the first match wins. TV UI mode, HDMI, missing touchscreen,
        // missing GPS, missing portrait, the TV or leanback feature, or "box" in the model or
        // build ID all give the tv query. For example, a touch tablet without GPS is treated as a
        // TV. A phone with touch, GPS and portrait and no TV signs falls through to the android
        // query.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (isHdmiSwitchSet() == true) {
            if (DEBUG) Log.d(TAG, "HDMI Connected");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device - no touch");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device - no gps");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT)) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device - no portrait");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device - TV device");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device - Leanback");
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else if (Build.MODEL.contains("box") || Build.ID.contains("box")) {
            if (DEBUG) Log.d(TAG, "Running on a TV Device " + Build.MODEL);
            Toast.makeText(mContext, R.string.tv_device, Toast.LENGTH_LONG).show();
            appUrl += "?app=tv&version=2&h=true";
        } else {
            if (DEBUG) {
                Log.d(TAG, "Not running on a TV Device " + Build.MODEL);
                Toast.makeText(mContext, "Not running on a TV Device " + Build.MODEL, Toast.LENGTH_LONG).show();
            }
            // appUrl is an instance field, so a recreated activity starts from the bare base URL
            // and never appends twice.
            appUrl += "?app=android&version=2&h=true";
        }

        mWebView.loadUrl(appUrl);

        // Set up broadcast receiver
        IntentFilter myfilter = new IntentFilter("tv.garvavia.daaitv.NetworkAvailable");
        // Registered on the application context, so unregistering must go through the same
        // context, as onPause does.
        mContext.registerReceiver(receiver, myfilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter myfilter = new IntentFilter("tv.garvavia.daaitv.NetworkAvailable");
        // Registration here pairs with the unregister call in onPause.
        mContext.registerReceiver(receiver, myfilter);
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mContext.unregisterReceiver(receiver);
        mWebView.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaves fullscreen video when the activity is no longer visible.
        if (mWebChromeClient.isVideoFullscreen()) {
            mWebChromeClient.onHideCustomView();
        }
    }

    public void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs.
        mWebView.destroy();
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 matches the request made in isWriteStoragePermissionGranted.
        if(requestCode == 2){//回調時的辨識代碼
            Log.d(TAG, "External storage2");
            // An interrupted request delivers empty result arrays
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
                downloadAppFile();
            }else{//權限被拒絕
                Toast.makeText(mContext, R.string.no_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void downloadAppFile() {
        // Built from the URL the download listener last stored.
        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(appDownloadUrl));

        // The file name is the last path segment. For example, ".../files/app.apk" gives
        // "app.apk". split drops trailing empty strings, so "a/b/" gives "b".
        String path[] = appDownloadUrl.split("/");

        request.allowScanningByMediaScanner();
        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        if (DEBUG) Log.d(TAG, "onDownloadStart: " + path[path.length - 1]);
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, path[path.length - 1]);

        DownloadManager dm =
                (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is not kept, so this class does not track progress.
        dm.enqueue(request);
    }

    public boolean isWriteStoragePermissionGranted() {
        // Runtime permissions apply from API 23. A denied check starts the request with code 2 and
        // returns false, so the caller does not download yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                if (DEBUG) Log.v(TAG,"Permission is granted2");
                return true;
            } else {
                if (DEBUG) Log.v(TAG,"Permission is revoked2");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            if (DEBUG) Log.v(TAG,"Permission is granted2");
            return true;
        }
    }

    //
    // Common Function
    //
    protected void showAppExitDialog() {
        // The dialog can be dismissed by back or an outside tap. "Yes" calls the superclass
        // onBackPressed directly, bypassing the override below, which by default finishes the
        // activity. "No" only shows a thank-you toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.no_back_history);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.super.onBackPressed();
                    }
                });

        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(MainActivity.this.mContext, R.string.thank_you, Toast.LENGTH_LONG).show();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        if (DEBUG) Log.d(TAG, "onBackPressed");
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!mWebChromeClient.onBackPressed()) {
            String currentWebUrl = mWebView.getUrl();
            if (DEBUG) Log.d(TAG, "url is: " + currentWebUrl);
            // An exact string match is required. Any change, such as a fragment appended to the
            // start URL, counts as a different page, so it goes back instead of asking to exit.
            if ((mWebView.canGoBack() == false) || currentWebUrl.equals(appUrl)) {
                showAppExitDialog();
            }
            else {
                // Each step back through history also shows a Snackbar.
                mWebView.goBack();
                Snackbar snackbar = Snackbar.make(mCLayout, R.string.back_history, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra reads as false and shows "Disconnected!".
            boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", false);

            String networkStatus = isNetworkAvailable ? "Connected!" : "Disconnected!";
            Snackbar snackbar = Snackbar.make(mCLayout, networkStatus, Snackbar.LENGTH_LONG);
            snackbar.show();
        }

    };

    /**
     * Keeps every navigation inside the WebView and shows a progress dialog from page start until
     * page finish. webViewPreviousState records whether a start has been seen.
     */
    private class InsideWebViewClient extends WebViewClient {

        private static final int PAGE_STARTED = 2;

        /**
         * Starts as a plain Dialog that is never shown, so the first onPageStarted sees it is not
         * showing and replaces it with a ProgressDialog.
         */
        Dialog loadingDialog = new Dialog(mActivity);
        /**
         * Holds 0 when idle and PAGE_STARTED between a start and the matching finish.
         */
        int webViewPreviousState = 0;

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (DEBUG) Log.d(TAG, "shouldOverrideUrlLoading");
            // Loads the URL in this WebView and returns true so the framework does not hand it
            // elsewhere. The request-based overload below does the same from API 24.
            view.loadUrl(url);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (DEBUG) Log.d(TAG, "shouldOverrideUrlLoading");
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (DEBUG) Log.d(TAG, "onPageStarted");
            super.onPageStarted(view, url, favicon);
            webViewPreviousState = PAGE_STARTED;

            // A new dialog is created only when none is showing, so redirects that restart loading
            // do not stack dialogs.
            if (loadingDialog == null || !loadingDialog.isShowing())
                 loadingDialog = ProgressDialog.show(mActivity, "",
                         getString(R.string.loading_page), true, true,
                         new DialogInterface.OnCancelListener() {
                             public void onCancel(DialogInterface dialog) {}
                         });
             // Overrides the cancelable flag passed to show, so back cannot dismiss the dialog;
             // only onPageFinished closes it.
             loadingDialog.setCancelable(false);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            if (DEBUG) Log.d(TAG, "onReceivedError 0");
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Host-lookup, connect and timeout failures replace the page with about:blank. Other
            // error codes leave the WebView's own error page.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                    || errorCode == WebViewClient.ERROR_CONNECT
                    || errorCode == WebViewClient.ERROR_TIMEOUT) {
                view.loadUrl("about:blank");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only debug builds show an indefinite Snackbar whose Reload action forces a reload
            // through script.
            if (DEBUG) {
                Log.d(TAG, "onReceivedError 1");
                Snackbar snackbar = Snackbar.make(mCLayout, "onReceivedError : "+error.getDescription(), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.Reload, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mWebView.loadUrl("javascript:window.location.reload( true )");
                    }
                });
                snackbar.show();
            }
            // The base implementation forwards main-frame errors to the older overload above, so
            // the blank-page handling still applies on newer releases.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Like the error handler above, the HTTP-error Snackbar and its Reload action exist
            // only in debug builds.
            if (DEBUG) {
                Log.d(TAG, "onReceivedHttpError");
                Snackbar snackbar = Snackbar.make(mCLayout, "HttpError : "+
                        errorResponse.getReasonPhrase(), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.Reload, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mWebView.loadUrl("javascript:window.location.reload( true )");
                    }
                });
                snackbar.show();
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (DEBUG) Log.d(TAG, "onPageFinished");

            // Dismisses only after a recorded start. Resetting the state makes a second finish for
            // the same load do nothing. Nulling the dialog makes the next start create a new one.
            if ( webViewPreviousState == PAGE_STARTED ) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                webViewPreviousState = 0;
            }
        }
    }
}
