/*
 * An EditText for phone numbers that pairs with an external TextView for its error message. The
 * constructor sets phone input, caps the length at 11 characters and adds a watcher.
 * showPhoneError fills and shows the tip and swaps in the error background, while any text change
 * hides the tip and restores a white background. Callers attach the tip with setErrorTipView;
 * without one, only the background changes.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;

/**
 * Phone number input (11 digits). A wrong number shows its message in the tip view and a red
 * frame; typing clears both.
 */
public class DXYPhoneView extends AppCompatEditText {

    private TextView errorTipView;

    public DXYPhoneView(Context context) {
        this(context, null);
    }

    public DXYPhoneView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public DXYPhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_PHONE);
        // setFilters replaces any filters set in XML, and the LengthFilter cuts typed or pasted
        // text beyond 11 characters.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (errorTipView != null) {
                    // INVISIBLE keeps the tip's space, so the layout below does not move when the
                    // error clears.
                    errorTipView.setVisibility(View.INVISIBLE);
                }
                // The watcher runs on every change, including setText from code, so setting text
                // also clears the error state.
                setBackground(android.R.color.white);
            }
        });
    }

    public void setErrorTipView(TextView errorTipView) {
        this.errorTipView = errorTipView;
    }

    public String getPhone() {
        // Trimmed so leading or trailing spaces don't fail validation. Returns an empty string
        // rather than null.
        return getText() == null ? "" : getText().toString().trim();
    }

    public void showPhoneError() {
        if (errorTipView != null) {
            errorTipView.setTextColor(ContextCompat.getColor(getContext(), R.color.sso_tips_warning));
            errorTipView.setText(R.string.sso_msg_error_phone);
            errorTipView.setVisibility(View.VISIBLE);
        }
        setBackground(R.drawable.sso_error_input_bg);
    }

    public void showError() {
        showPhoneError();
    }

    /**
     * setBackgroundResource can replace the padding with the new drawable's own, so the current
     * padding is saved first and put back afterwards.
     */
    private void setBackground(int resId) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setBackgroundResource(resId);
        setPadding(left, top, right, bottom);
    }
}
