/*
 * Account input field that completes email domains and checks the entry when focus leaves. Until
 * an "@" is typed no list is shown; after it, the text from the "@" on filters the fixed suffix
 * list, each row shows the typed name plus a suffix, and picking one replaces everything after the
 * name. A right-hand clear icon appears while there is text and empties the field when tapped.
 * Edits reset the tip view and background to normal, and losing focus validates the text and shows
 * the error state.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.util.ValidateUtils;

public class AccountView extends AppCompatAutoCompleteTextView implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Each candidate starts with "@" so it can be matched against the part of the input from the
     * "@" onwards.
     */
    private String[] emailSuffixes = {"@qq.com", "@163.com", "@126.com", "@sina.com", "@hotmail.com", "@gmail.com", "@souhu.com", "@yeah.net", "@vip.qq.com", "@139.com"};

    // 输入邮箱时，是否在@后面提示
    private boolean suggestAfterAt = true;

    private TextView errorTipView;

    public AccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public AccountView(Context context) {
        this(context, null);
    }

    public AccountView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    private void initView(Context context) {
        // A threshold of 1 lets filtering run from the first character; performFiltering then
        // decides whether anything is shown.
        setThreshold(1);
        setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.sso_default_padding));
        setAdapter(new EmailSuffixAdapter(context, R.layout.sso_custom_view_autocomplete_item, emailSuffixes));
        addTextChangedListener(this);
        setOnFocusChangeListener(this);
    }

    @Override
    protected void replaceText(CharSequence text) {
        String inputString = getText().toString();
        int atPos = inputString.indexOf("@");
        String username = inputString;
        if (atPos != -1) {
            username = inputString.substring(0, atPos);
        }
        super.replaceText(username + text);
    }

    @Override
    protected void performFiltering(CharSequence inputText, int keyCode) {
        // Filters on the substring from the first "@", so "tom@16" filters with "@16", which the
        // adapter's default prefix filter matches to "@163.com"; with no "@" and suggestAfterAt
        // set, the drop-down is closed instead.
        if (suggestAfterAt && inputText.toString().indexOf("@") == -1) {
            dismissDropDown();
        } else {
            if (inputText.toString().indexOf("@") == -1) {
                super.performFiltering("@", keyCode);
            } else {
                super.performFiltering(inputText.toString().substring(inputText.toString().indexOf("@")), keyCode);
            }
        }
    }

    /**
     * When true, onFocusChange checks the text with ValidateUtils.isEmail; otherwise it uses
     * ValidateUtils.isAccount.
     */
    private boolean onlyEmail = false;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Context context = getContext();
        // Any edit shows the clear icon for non-empty text and restores the white background,
        // undoing an earlier error background.
        setClearIconVisible(charSequence.length() > 0);
        setErrorBackground(android.R.color.white);

        if (errorTipView != null) {
            // The tip is rewritten only when it differs from the normal message, so repeated
            // keystrokes after an error reset it once.
            if (!errorTipView.getText().equals(context.getString(R.string.sso_msg_empty))) {
                errorTipView.setTextColor(ContextCompat.getColor(context, R.color.sso_tips_normal));
                errorTipView.setText(R.string.sso_msg_empty);
            }

            if (getBackground() != ContextCompat.getDrawable(getContext(), R.drawable.sso_error_input_bg)) {
                errorTipView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's own. All
     * four sides are read first and reapplied.
     */
    private void setErrorBackground(int color) {
        int padding = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        setBackgroundResource(color);
        setPadding(padding, paddingTop, paddingRight, paddingBottom);
    }

    public void setErrorTipView(TextView errorTipView) {
        this.errorTipView = errorTipView;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus restores the clear icon for existing text; losing focus hides it and
        // validates the trimmed text, so an error appears only after the user leaves the field.
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
            String account = getText().toString().trim();
            boolean error = false;
            if (onlyEmail) {
                if (!ValidateUtils.isEmail(account)) {
                    error = true;
                }
            } else {
                if (!ValidateUtils.isAccount(account)) {
                    error = true;
                }
            }

            if (error) {
                showAccountError();
            }
        }
    }

    /**
     * Can also be called from outside onFocusChange; the tip view is optional, while the error
     * background is set in every case.
     */
    public void showAccountError() {
        if (errorTipView != null) {
            errorTipView.setTextColor(ContextCompat.getColor(getContext(), R.color.sso_tips_warning));
            errorTipView.setText(R.string.sso_msg_error_username);
            errorTipView.setVisibility(VISIBLE);
        }

        setErrorBackground(R.drawable.sso_error_input_bg);
    }

    public void setOnlyEmail(boolean onlyEmail) {
        this.onlyEmail = onlyEmail;
    }

    private void setClearIconVisible(boolean visible) {
        // Only the right-hand drawable slot is used, which onTouchEvent reads as index 2 of
        // getCompoundDrawables().
        setCompoundDrawablesWithIntrinsicBounds(0, 0, visible ? R.drawable.sso_del_icon : 0, 0);
    }

    public String getAccount() {
        return getText().toString().trim();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The hit zone runs from the start of the total right padding, which includes the
                // icon and its drawable padding, to the view's own right padding, so only taps on
                // the icon clear the text; clearing fires onTextChanged, which hides the icon
                // again.
                boolean tappedX = event.getX() > (getWidth() - getTotalPaddingRight()) && event.getX() < (getWidth() - getPaddingRight());
                if (tappedX) {
                    setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private class EmailSuffixAdapter extends ArrayAdapter<String> {

        public EmailSuffixAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sso_custom_view_autocomplete_item, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv);
            // getText() here is the outer field's text, so each row shows the current name before
            // the "@" joined with this suffix through the sso_autocomplete format string.
            String inputString = getText().toString();
            int atPos = inputString.indexOf("@");
            String username = inputString;
            if (atPos != -1) {
                username = inputString.substring(0, atPos);
            }

            String str = getContext().getString(R.string.sso_autocomplete, username, getItem(position));
            tv.setText(str);
            return convertView;
        }
    }
}
