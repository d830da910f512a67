package tv.garvavia.daaitvl.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The portal's WebView, inflated from activity_main. Its fullscreen video is handled by
 * VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * This two-argument constructor is the one layout inflation calls.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
