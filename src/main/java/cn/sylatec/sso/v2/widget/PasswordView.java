/*
 * Password field with a right-hand eye icon that switches between masked and plain text, and
 * validation when focus leaves. Editing resets an optional tip view and restores the white
 * background; losing focus checks the trimmed text with ValidateUtils.isPassword and, on failure,
 * shows the error text and an error background. The tip view comes from the caller through
 * setErrorTipView, which can start it with the password rule shown.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.util.ValidateUtils;

public class PasswordView extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {

    private TextView errorTipView;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PasswordView(Context context, AttributeSet attrs, int def) {
        super(context, attrs, def);

        initPasswordField();
    }

    protected void initPasswordField() {
        setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.sso_default_padding));
        // Masked text and the closed eye start together; togglePasswordVisible reads the
        // transformation to know which state the field is in.
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sso_eyes_close, 0);
        // The password variation tells the keyboard this is a password field.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addTextChangedListener(this);
        setOnFocusChangeListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(getCompoundDrawables()[2] != null) {
                // The hit zone covers the eye icon and its drawable padding, from the start of the
                // total right padding to the view's own right padding; only taps there toggle
                // visibility.
                boolean tappedX = event.getX() > (getWidth() - getTotalPaddingRight()) && event.getX() < (getWidth() - getPaddingRight());
                if (tappedX) {
                    togglePasswordVisible();
                }
            }
        }

        // The event still goes to the superclass, so the tap also moves the cursor and focuses the
        // field.
        return super.onTouchEvent(event);
    }

    private void togglePasswordVisible() {
        // A masked field switches to HideReturnsTransformationMethod, which shows the characters,
        // and the icon becomes the open eye; otherwise the mask and closed eye come back.
        if (getTransformationMethod() instanceof PasswordTransformationMethod) {
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sso_eyes_open, 0);
        } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sso_eyes_close, 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Context context = getContext();
        if (errorTipView != null) {
            // The tip is rewritten only when it shows something other than the normal message, so
            // each keystroke after an error resets it once.
            if (!errorTipView.getText().equals(context.getString(R.string.sso_msg_empty))) {
                errorTipView.setTextColor(ContextCompat.getColor(context, R.color.sso_tips_normal));
                errorTipView.setText(R.string.sso_msg_empty);
            }
        }

        // Setting a background resource can replace the padding, so all four sides are read first
        // and reapplied.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setBackgroundResource(android.R.color.white);
        setPadding(left, top, right, bottom);

        if (getBackground() != ContextCompat.getDrawable(context, R.drawable.sso_error_input_bg)) {
            if (errorTipView != null) {
                errorTipView.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public void setErrorTipView(TextView errorTipView) {
        this.errorTipView = errorTipView;
    }

    /**
     * With showHint, the tip view starts with the password rule as a normal hint.
     */
    public void setErrorTipView(TextView errorTipView, boolean showHint) {
        // With showHint true the tip view is used at once, so it must not be null in that case.
        this.errorTipView = errorTipView;
        if (showHint) {
            errorTipView.setTextColor(ContextCompat.getColor(getContext(), R.color.sso_tips_normal));
            errorTipView.setText(R.string.sso_tip_pwd);
            errorTipView.setVisibility(VISIBLE);
        }
    }

    /**
     * Focuses the field so the user can type the new password at once.
     */
    public void prepareInput() {
        requestFocus();
    }

    /**
     * A new password: the hint shows the password rule.
     */
    public void setRegisterMode() {
        setHint(R.string.sso_tip_pwd);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validation runs only when focus is lost, on the trimmed text from getPassword, so
        // leading and trailing spaces never count.
        if (!hasFocus) {
            if (!ValidateUtils.isPassword(getPassword())) {
                showPasswordError();
            }
        }
    }

    /**
     * Can also be called directly; the tip view is optional, but the error background with the
     * kept padding is applied every time.
     */
    public void showPasswordError() {
        if (errorTipView != null) {
            errorTipView.setTextColor(ContextCompat.getColor(getContext(), R.color.sso_tips_warning));
            errorTipView.setText(R.string.sso_msg_error_pwd);
            errorTipView.setVisibility(VISIBLE);
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setBackgroundResource(R.drawable.sso_error_input_bg);
        setPadding(left, top, right, bottom);
    }

    public String getPassword() {
        return getText().toString().trim();
    }

}
