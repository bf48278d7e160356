/*
 * Shows toasts, one-button, two-button and list dialogs, and a single progress dialog. Every toast
 * passes through one guard that drops a null context and null or empty text. Titled dialogs start
 * from a shared builder that always sets the content but adds the title only when it is non-empty.
 * Button texts fall back to 确定 or 取消 when empty, except in buildDialog. The progress dialog is
 * kept in a static field, so showProgressDialog and dismiss must be paired, and a new one first
 * closes the old one.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.sylatec.medicinehelper.common.R;

/**
 * Toasts and material dialogs of the app. Empty titles and button texts are left out of the
 * dialog.
 */
public class DialogUtils {

    /**
     * The one tracked progress dialog, or null when none is open.
     */
    private static MaterialDialog sProgressDialog;

    private DialogUtils() {
    }

    /**
     * Answer of a two-button dialog.
     */
    public interface DialogCallback {
        void onPositive();

        void onNegative();
    }

    private static void toast(Context context, CharSequence text, int duration, boolean center) {
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        // Uses the application context, so the toast does not hold onto the calling activity.
        Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static void showToast(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT, false);
    }

    public static void showShort(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT, false);
    }

    public static void showShort(Context context, int resId) {
        // The string is resolved before the guard, so context must be non-null here.
        toast(context, context.getString(resId), Toast.LENGTH_SHORT, false);
    }

    public static void showLong(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_LONG, false);
    }

    public static void showLongToast(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_LONG, false);
    }

    public static void showCenter(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT, true);
    }

    public static void showMessage(Context context, String msg) {
        toast(context, msg, Toast.LENGTH_SHORT, false);
    }

    public static void showNetworkError(Context context) {
        toast(context, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT, false);
    }

    public static void showRequestFailed(Context context) {
        toast(context, "请求失败，请稍后重试", Toast.LENGTH_SHORT, false);
    }

    private static String orDefault(String text, String fallback) {
        // Null or empty text gives the fallback. For example, showDialog(ctx, "msg", null, cb)
        // gets a 确定 button.
        return text == null || text.length() == 0 ? fallback : text;
    }

    private static MaterialDialog.Builder builder(Context context, String title, String content) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).content(content);
        // Empty titles are skipped, which is how showDialog and showConfirmDialog pass "" to get
        // no title bar.
        if (title != null && title.length() > 0) {
            builder.title(title);
        }
        return builder;
    }

    /**
     * One button that closes the dialog and then calls back.
     */
    public static MaterialDialog showDialogWithButton(Context context, String title, String content,
                                                      String positiveText, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = builder(context, title, content)
                .positiveText(orDefault(positiveText, "确定"));
        // With no callback the button still closes the dialog but calls nothing.
        if (callback != null) {
            builder.onPositive(callback);
        }
        return builder.show();
    }

    /**
     * As showDialogWithButton, with the button in the accent colour.
     */
    public static MaterialDialog showAccentDialog(Context context, String title, String content,
                                                  String positiveText, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = builder(context, title, content)
                .positiveText(orDefault(positiveText, "确定"))
                .positiveColorRes(R.color.colorAccent);
        if (callback != null) {
            builder.onPositive(callback);
        }
        return builder.show();
    }

    /**
     * A one-button dialog without a title.
     */
    public static MaterialDialog showDialog(Context context, String content, String positiveText,
                                            MaterialDialog.SingleButtonCallback callback) {
        // Passes "" as the title, which the builder drops.
        return showDialogWithButton(context, "", content, positiveText, callback);
    }

    /**
     * A built, not yet shown, one-button dialog with its content aligned by gravity.
     */
    public static MaterialDialog buildDialog(Context context, String title, String content, String positiveText,
                                             GravityEnum gravity, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = builder(context, title, content)
                .contentGravity(gravity)
                .positiveText(positiveText);
        if (callback != null) {
            builder.onPositive(callback);
        }
        // build() does not display the dialog; the caller calls show() when ready.
        return builder.build();
    }

    /**
     * Two buttons without a title: the positive answer calls onPositive, the negative one calls
     * onNegative; cancelling calls neither. Empty button texts fall back to 确定 and 取消.
     */
    public static MaterialDialog showConfirmDialog(Context context, String content, String positiveText,
                                                   String negativeText, DialogCallback callback) {
        return showCallbackDialog(context, "", content, positiveText, negativeText, callback);
    }

    public static MaterialDialog showCallbackDialog(Context context, String title, String content,
                                                    String positiveText, String negativeText,
                                                    final DialogCallback callback) {
        // Both buttons get wrappers, so a null callback only makes them close the dialog.
        return builder(context, title, content)
                .positiveText(orDefault(positiveText, "确定"))
                .negativeText(orDefault(negativeText, "取消"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (callback != null) {
                            callback.onNegative();
                        }
                    }
                })
                .show();
    }

    /**
     * A list of the given entries; the callback gets the chosen position.
     */
    public static MaterialDialog showListDialog(Context context, MaterialDialog.ListCallback callback, String... items) {
        return new MaterialDialog.Builder(context)
                .items((CharSequence[]) items)
                .itemsCallback(callback)
                .show();
    }

    public static MaterialDialog showNetworkErrorDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .content("网络不可用，请检查网络设置后重试")
                .positiveText("确定")
                .show();
    }

    /**
     * An indeterminate progress dialog; dismiss closes it.
     */
    public static MaterialDialog showProgressDialog(Context context, String content) {
        // Closes any dialog still tracked, so at most one progress dialog is referenced at a time.
        dismiss(context);
        sProgressDialog = new MaterialDialog.Builder(context)
                .content(content)
                .progress(true, 0)
                .cancelable(false)
                .show();
        return sProgressDialog;
    }

    public static void dismiss(Context context) {
        if (sProgressDialog != null) {
            if (sProgressDialog.isShowing()) {
                sProgressDialog.dismiss();
            }
            // The reference is cleared even when the dialog was no longer showing, so the next
            // show starts fresh.
            sProgressDialog = null;
        }
    }
}
