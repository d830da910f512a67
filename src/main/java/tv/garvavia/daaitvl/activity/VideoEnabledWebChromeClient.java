/*
 * Moves the WebView's HTML5 fullscreen video in and out of a separate layout. onShowCustomView
 * stores the video view and WebView's callback, hides the non-video layout, adds the video filling
 * the video layout and reports true to the optional listener. onHideCustomView undoes those steps,
 * tells WebView through the stored callback, clears the stored state and reports false.
 * onBackPressed sends back to onHideCustomView while fullscreen, so the host can ask it before its
 * own back handling.
 */
package tv.garvavia.daaitvl.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows the WebView's HTML5 fullscreen video: the video view goes into the video layout, which
 * is shown, and the layout that holds the WebView is hidden. The callback tells the activity.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told true after a video is shown and false after it is hidden; the field holding it may stay
     * null.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View mNonVideoLayout;
    private ViewGroup mVideoLayout;
    private View mLoadingView;

    /**
     * True from onShowCustomView until the next onHideCustomView, and it guards that hide against
     * running twice.
     */
    private boolean mIsVideoFullscreen = false;
    /**
     * Held only while fullscreen, so the view can be removed and WebView told when the video ends.
     */
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView, Activity activity) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return mIsVideoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mIsVideoFullscreen = true;
        mVideoView = view;
        mVideoViewCallback = callback;

        mNonVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A second hide, for example one that comes after onBackPressed already hid the video,
        // returns here without telling the listener again.
        if (!mIsVideoFullscreen) {
            return;
        }
        mIsVideoFullscreen = false;

        mVideoLayout.setVisibility(View.GONE);
        mVideoLayout.removeView(mVideoView);
        mNonVideoLayout.setVisibility(View.VISIBLE);

        // Tells WebView that its custom view is gone, so its player can leave fullscreen.
        if (mVideoViewCallback != null) {
            mVideoViewCallback.onCustomViewHidden();
        }
        // Cleared so the next onShowCustomView starts with no view or callback from the last
        // video.
        mVideoView = null;
        mVideoViewCallback = null;

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mLoadingView;
    }

    /**
     * Leaves fullscreen video. Returns true when it did, false when there was none to leave.
     */
    public boolean onBackPressed() {
        if (mIsVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
