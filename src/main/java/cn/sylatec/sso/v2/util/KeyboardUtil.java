/*
 * Static helpers for hiding the soft keyboard and for toggling whether a password field masks its
 * text.
 */
package cn.sylatec.sso.v2.util;

import android.app.Activity;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view, the decor view's window token is used so the hide request still
        // targets this window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; the call is then skipped.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Switches between hidden and shown password, keeping the cursor at the end.
     */
    public static void togglePasswordVisibility(EditText editText) {
        // A PasswordTransformationMethod means the text is masked now;
        // HideReturnsTransformationMethod shows it in plain text.
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The cursor is set after the swap; for example, an 8-character password leaves it at 8.
        editText.setSelection(editText.getText().length());
    }
}
