/*
 * Shows a label with its value in the sso_color colour, in two ways. setColorText appends the
 * value to label text kept from the layout. setLabel fills a format string resource and colours
 * the place where the value lands.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import cn.sylatec.sso.v2.R;

/**
 * A label whose value (a phone number, an e-mail, a name) is shown in the sign-in colour.
 */
public class DXYLabelView extends AppCompatTextView {

    public DXYLabelView(Context context) {
        this(context, null);
    }

    public DXYLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DXYLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The label text from the layout followed by the coloured value.
     */
    public void setColorText(String value) {
        // The first call saves the plain label in the view's tag. Later calls reuse it instead of
        // getText, which by then holds the label plus the old value, so repeated calls don't stack
        // values. A tag of another type set elsewhere is replaced.
        CharSequence label = getTag() instanceof CharSequence ? (CharSequence) getTag() : getText();
        setTag(label);
        SpannableStringBuilder sb = new SpannableStringBuilder(label);
        // A null or empty value leaves just the label.
        if (!TextUtils.isEmpty(value)) {
            int start = sb.length();
            sb.append(value);
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.sso_color)),
                    start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(sb);
    }

    /**
     * The format string with the value filled in and coloured.
     */
    public void setLabel(int formatResId, String value) {
        // String formatting turns a null value into the text "null", which is then left uncoloured
        // because start is -1.
        String text = getContext().getString(formatResId, value);
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // The span goes on the first occurrence of the value in the formatted text. For a format
        // "Phone: %1$s", start is 7. If the format's fixed text contains the same characters
        // earlier, that earlier part is coloured instead.
        int start = value == null ? -1 : text.indexOf(value);
        if (start >= 0 && !TextUtils.isEmpty(value)) {
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.sso_color)),
                    start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(sb);
    }
}
