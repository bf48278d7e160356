/*
 * Every public method here ends in showShortToast, so all toasts are short and plain. The success,
 * error and info variants and the two show overloads differ only in name. Resource-id calls
 * resolve the string first and then pass the same empty check.
 */
package cn.sylatec.sso.v2.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts of the sign-in screens. An empty message shows nothing.
 */
public class ToastUtils {

    public static void show(Context context, int resId) {
        showShortToastRes(context, resId);
    }

    public static void show(Context context, String message) {
        showShortToast(context, message);
    }

    public static void showShortToast(Context context, String message) {
        // A null context also returns without showing anything.
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastRes(Context context, int resId) {
        // Checked here as well because getString needs the context before showShortToast's own
        // check runs.
        if (context == null) {
            return;
        }
        // A string resource that resolves to empty text shows nothing, through the check in
        // showShortToast.
        showShortToast(context, context.getString(resId));
    }

    public static void showSuccessToast(Context context, String message) {
        showShortToast(context, message);
    }

    public static void showSuccessToastRes(Context context, int resId) {
        showShortToastRes(context, resId);
    }

    public static void showErrorToastRes(Context context, int resId) {
        showShortToastRes(context, resId);
    }

    public static void showInfoToastRes(Context context, int resId) {
        showShortToastRes(context, resId);
    }
}
