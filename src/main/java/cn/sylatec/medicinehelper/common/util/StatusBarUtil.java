package cn.sylatec.medicinehelper.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour, transparency and icon tint of an activity's window. Colours before Lollipop
 * and icon tints before Marshmallow are not supported by the platform and are skipped.
 */
public class StatusBarUtil {

    private StatusBarUtil() {
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Tints the bar with the colour resource; darkFont gives dark icons, otherwise light ones.
     */
    public static void setStatusBarColor(Activity activity, int colorRes, boolean darkFont) {
        setStatusBarColor(activity.getWindow(), colorRes);
        setIconsDark(activity.getWindow(), darkFont);
    }

    public static void setStatusBarColor(Window window, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(window.getContext(), colorRes));
        }
    }

    /**
     * Lays the content out under a transparent bar.
     */
    public static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static void setTransparent(Activity activity) {
        setTransparentStatusBar(activity);
    }

    /**
     * A translucent bar drawn by the system over the content.
     */
    public static void setTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Back to the theme's bar: no translucency, no layout under the bar, light icons.
     */
    public static void resetStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void setDarkStatusBarIcons(Activity activity) {
        setIconsDark(activity.getWindow(), true);
    }

    public static void setDarkStatusIcon(Activity activity) {
        setIconsDark(activity.getWindow(), true);
    }

    public static void setStatusBarDarkText(Activity activity) {
        setIconsDark(activity.getWindow(), true);
    }

    public static void setDarkMode(Activity activity) {
        setIconsDark(activity.getWindow(), true);
    }

    public static void setLightStatusIcon(Activity activity) {
        setIconsDark(activity.getWindow(), false);
    }

    public static void setStatusBarLightText(Activity activity) {
        setIconsDark(activity.getWindow(), false);
    }

    /**
     * Content under a transparent bar, light icons (for screens with a picture at the top).
     */
    public static void applyImmersiveStyle(Activity activity) {
        setTransparentStatusBar(activity);
        setIconsDark(activity.getWindow(), false);
    }

    /**
     * Content under a transparent bar, dark icons (for screens with a light top).
     */
    public static void applyNormalStyle(Activity activity) {
        setTransparentStatusBar(activity);
        setIconsDark(activity.getWindow(), true);
    }

    private static void setIconsDark(Window window, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
