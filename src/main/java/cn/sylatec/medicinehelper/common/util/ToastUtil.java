package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Toasts of the app. Every show* takes a context and a text or a string resource; the short ones
 * last Toast.LENGTH_SHORT, the long ones Toast.LENGTH_LONG. A null context or an empty text shows
 * nothing.
 */
public class ToastUtil {

    private static Toast sToast;

    private ToastUtil() {
    }

    private static void showText(Context context, CharSequence text, int duration) {
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        // One toast at a time: a new text replaces the one still on screen.
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        sToast.show();
    }

    private static void showRes(Context context, int resId, int duration) {
        if (context == null) {
            return;
        }
        showText(context, context.getString(resId), duration);
    }

    public static void showToast(Context context, String msg) {
        showText(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg) {
        showToast(context, msg);
    }

    public static void show(Context context, int resId) {
        showToast(context, resId);
    }

    /**
     * Tells that the data this needs must be downloaded first.
     */
    public static void show(Context context) {
        showToast(context, "请先下载离线数据");
    }

    public static void showTip(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showTip(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showText(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showTextToast(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showToastText(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showMessage(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showShort(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showShort(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToastLong(Context context, String msg) {
        showText(context, msg, Toast.LENGTH_LONG);
    }

    public static void showInfoToast(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showError(Context context, String msg) {
        showToast(context, msg);
    }

    /**
     * The general failure text, for errors that carry no message of their own.
     */
    public static void showError(Context context) {
        showToast(context, "出错啦，请稍后重试");
    }

    public static void showErrorToast(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showRequestFailed(Context context) {
        showToast(context, "请求失败，请稍后重试");
    }

    public static void showNetworkError(Context context) {
        showToast(context, "网络异常，请检查网络后重试");
    }

    public static void showNoNetwork(Context context) {
        showToast(context, "网络不可用，请检查网络设置");
    }

    public static void showNoNetworkToast(Context context) {
        showNoNetwork(context);
    }

    /**
     * Shows the given view as a toast, centred on the screen.
     */
    public static void showCustomToast(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = new Toast(context.getApplicationContext());
        sToast.setView(view);
        sToast.setGravity(Gravity.CENTER, 0, 0);
        sToast.setDuration(Toast.LENGTH_SHORT);
        sToast.show();
    }

    public static void showView(Context context, View view) {
        showCustomToast(context, view);
    }
}
