/*
 * Draws tips for one input through a TextView and swaps the input's background between plain white
 * and an error drawable. It also forwards plain messages to ToastUtils and network errors to
 * RequestErrorUtil.
 */
package cn.sylatec.sso.v2.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;

/**
 * Tip line under an input: a normal hint or a warning, with the input's background to match.
 */
public class ErrorTipUtil {

    public static void showNormalTip(Context context, View input, TextView tipView, int resId) {
        tipView.setTextColor(ContextCompat.getColor(context, R.color.sso_tips_normal));
        // resId is a string resource; the tip is made visible even if it was hidden before.
        tipView.setText(resId);
        tipView.setVisibility(View.VISIBLE);
        // A normal tip resets the input to white, undoing any earlier error background.
        setBackground(input, android.R.color.white);
    }

    public static void showErrorTip(Context context, View input, TextView tipView, int resId) {
        tipView.setTextColor(ContextCompat.getColor(context, R.color.sso_tips_warning));
        tipView.setText(resId);
        tipView.setVisibility(View.VISIBLE);
        setBackground(input, R.drawable.sso_error_input_bg);
    }

    /**
     * A background resource can replace the view's padding with the drawable's own padding. The
     * four paddings are therefore saved first and put back afterwards; without this the input's
     * text would shift each time the tip changes.
     */
    private static void setBackground(View input, int resId) {
        int left = input.getPaddingLeft();
        int top = input.getPaddingTop();
        int right = input.getPaddingRight();
        int bottom = input.getPaddingBottom();
        input.setBackgroundResource(resId);
        input.setPadding(left, top, right, bottom);
    }

    public static void showMessage(Context context, String message) {
        ToastUtils.showShortToast(context, message);
    }

    public static void showRequestError(Context context) {
        RequestErrorUtil.showError(context);
    }
}
