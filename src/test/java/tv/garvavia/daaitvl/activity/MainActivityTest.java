/*
 * Drives MainActivity under Robolectric with the phone features set in @Before, and calls the
 * WebView's clients, download listener and chrome client directly instead of loading real pages.
 * Each test starts the activity with the CLEAR_TOP | SINGLE_TOP intent that SplashTest shows the
 * splash using. It reads results from ShadowWebView (last loaded URL, go-back count),
 * ShadowDialog, ShadowToast, the window flags and the snackbar text. request and error build
 * minimal WebResourceRequest and WebResourceError objects for a main-frame GET.
 */
package tv.garvavia.daaitvl.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

import tv.garvavia.daaitvl.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity as the splash starts it; the test plays the WebView's and the system's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base that every expected URL is built on, by adding query strings or paths, so it must match
     * the address MainActivity loads.
     */
    private static final String PORTAL = "https://m.video-portal.example/v2/";

    private Context mApp;

    /**
     * Touchscreen, GPS and portrait make the device a phone; tests that want a TV switch the UI
     * mode or the leanback feature on top of this.
     */
    @Before
    public void phone() {
        mApp = RuntimeEnvironment.getApplication();
        PackageManager pm = mApp.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        // With accessibility on, a snackbar shows and gives way at once, without its animations
        shadowOf((AccessibilityManager) mApp.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
    }

    /**
     * Flags match the splash's handoff intent, so the activity starts as it does in the app.
     */
    private ActivityController<MainActivity> start() {
        Intent intent = new Intent(mApp, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the looper first so a snackbar the activity posted is in the view tree; gives null
     * when none has been shown.
     */
    private static String snackbar(Activity activity) {
        idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * A user-started main-frame GET for the given URL, enough for the client's override and error
     * callbacks.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    @Test
    public void portalUrlForPhoneAndTv() {
        MainActivity phone = start().get();
        // A phone gets app=android; the rest of the query is the same for every device.
        assertEquals(PORTAL + "?app=android&version=2&h=true", web(phone).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(webView(phone).getSettings().getJavaScriptEnabled());
        // Mixed content is never allowed, so an https portal page cannot pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(phone).getSettings().getMixedContentMode());
        // The page sees the WebAppInterface under the name "Android".
        assertTrue(web(phone).getJavascriptInterface("Android") instanceof WebAppInterface);

        UiModeManager uiMode = (UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The television UI mode alone turns the query into app=tv and shows the tv_device toast.
        assertEquals(PORTAL + "?app=tv&version=2&h=true", web(start().get()).getLastLoadedUrl());
        assertEquals(mApp.getString(R.string.tv_device), ShadowToast.getTextOfLatestToast());

        // Resetting makes sure the next toast assertion sees a toast from the third start, not the
        // one left by the second.
        ShadowToast.reset();
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // With the UI mode normal again, the leanback feature alone must still count as a TV.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(PORTAL + "?app=tv&version=2&h=true", web(start().get()).getLastLoadedUrl());
        assertEquals(mApp.getString(R.string.tv_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsingStaysInsideWithLoadingDialogAndBlankOnNetworkErrors() {
        MainActivity main = start().get();
        WebView view = webView(main);
        WebViewClient client = web(main).getWebViewClient();

        // Returning true after the activity loaded the URL itself keeps navigation inside this
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, request(PORTAL + "news")));
        assertEquals(PORTAL + "news", web(main).getLastLoadedUrl());

        client.onPageStarted(view, PORTAL + "news", null);
        // onPageStarted shows a loading dialog, which onPageFinished must dismiss.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(view, PORTAL + "news");
        assertFalse(loading.isShowing());

        // Host lookup, connect and timeout errors each replace the page with about:blank, so no
        // error page from the WebView stays on screen.
        for (int code : new int[] {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT}) {
            view.loadUrl(PORTAL);
            client.onReceivedError(view, request(PORTAL), error(code));
            assertEquals("about:blank", web(main).getLastLoadedUrl());
        }
        view.loadUrl(PORTAL);
        // Other error codes, here a missing file, leave the current URL loaded.
        client.onReceivedError(view, request(PORTAL), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        assertEquals(PORTAL, web(main).getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToDownloadManagerOnceStorageIsAllowed() {
        String url = "https://m.video-portal.example/files/daaitv.apk";
        // Granted before start, so the first download is queued at once with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start().get();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        web(main).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        // The destination is the public Download folder, with the file name taken from the URL's
        // last segment.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/daaitv.apk"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, the listener asks for it with request code 2 and queues nothing
        // yet.
        web(main).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 10);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A grant for code 2 queues the download that was held back, taking the count from 1 to 2.
        main.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // A denial queues nothing more and explains with the no_permission toast.
        main.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(main.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesThroughHistoryThenAsksBeforeLeaving() {
        MainActivity main = start().get();
        // History now holds two entries, the start URL and the news page, so one step back is
        // possible.
        web(main).pushEntryToHistory(web(main).getLastLoadedUrl());
        web(main).getWebViewClient().shouldOverrideUrlLoading(webView(main), request(PORTAL + "news"));
        web(main).pushEntryToHistory(PORTAL + "news");

        // With history, back goes back once in the WebView and says so in a snackbar.
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertEquals(main.getString(R.string.back_history), snackbar(main));

        // The second press finds no history left, so goBack is not called again and an exit dialog
        // asks for confirmation.
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_back_history),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main.getString(R.string.confirm),
                ((TextView) exit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button keeps the app open with a thank_you toast.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fullscreenVideoTakesTheWindowUntilBackOrStop() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        WebChromeClient chrome = web(main).getWebChromeClient();
        ViewGroup videoLayout = main.findViewById(R.id.videoLayout);
        View nonVideoLayout = main.findViewById(R.id.nonVideoLayout);
        final int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() { hidden[0]++; }
        };
        // Mask of the flags the window must gain in fullscreen video and lose afterwards.
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(chrome.getVideoLoadingProgressView() != null);

        View video = new View(main);
        chrome.onShowCustomView(video, callback);
        assertEquals(videoLayout, video.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, nonVideoLayout.getVisibility());
        // flags & mask equals the mask only when both flags are set.
        assertEquals(fullscreen, main.getWindow().getAttributes().flags & fullscreen);

        // Even with WebView history available, back must leave the video first and not call
        // goBack.
        web(main).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(0, web(main).getGoBackInvocations());
        // The callback was told exactly once that the custom view is gone.
        assertEquals(1, hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, nonVideoLayout.getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & fullscreen);

        chrome.onShowCustomView(video, callback);
        // Stopping the activity while a video is fullscreen hides it too: the callback count
        // reaches 2 and the window flags are cleared.
        controller.pause().stop();
        assertEquals(2, hidden[0]);
        assertEquals(0, main.getWindow().getAttributes().flags & fullscreen);
    }

    @Test
    public void networkStatusBroadcastShowsSnackbarWhileResumed() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Action the activity listens for while resumed; the boolean extra selects the snackbar
        // text.
        Intent status = new Intent("tv.garvavia.daaitv.NetworkAvailable");
        main.sendBroadcast(status.putExtra("isNetworkAvailable", true));
        assertEquals("Connected!", snackbar(main));
        // putExtra on the same Intent overwrites the extra, so one Intent serves both states.
        main.sendBroadcast(status.putExtra("isNetworkAvailable", false));
        assertEquals("Disconnected!", snackbar(main));

        // After pause the broadcast is ignored, so the snackbar still shows the last text.
        controller.pause();
        main.sendBroadcast(status.putExtra("isNetworkAvailable", true));
        assertEquals("Disconnected!", snackbar(main));
    }
}
