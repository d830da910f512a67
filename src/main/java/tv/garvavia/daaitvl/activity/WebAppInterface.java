package tv.garvavia.daaitvl.activity;

import android.content.Context;

/**
 * The object that MainActivity hands to the portal page as "Android".
 */
public class WebAppInterface {

    private Context mContext;

    /**
     * Only stores the context; the class declares no methods for the page.
     */
    public WebAppInterface(Context context) {
        mContext = context;
    }
}
