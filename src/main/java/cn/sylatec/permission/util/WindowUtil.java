package cn.sylatec.permission.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * The window of the invisible permission screen: no title, a see-through background, and the
 * status bar kept (or hidden when fullScreen).
 */
public class WindowUtil {

    public static void setup(Activity activity, boolean fullScreen) {
        Window window = activity.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
