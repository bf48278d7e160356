package cn.sylatec.library.jsbridge.util;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.CookieManager;

/**
 * Window set-up for a web page screen and the clean-up when it closes.
 */
public class WebViewHelper {

    /** Web pages (video, canvas) draw through hardware acceleration. */
    public static void setup(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /** Keeps the pages' cookies (the login session) past the screen. */
    public static void release(Activity activity) {
        CookieManager.getInstance().flush();
    }
}
