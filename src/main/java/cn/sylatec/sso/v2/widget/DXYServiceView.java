/*
 * Text view whose XML text is followed by the service name, with each occurrence of that name
 * turned into a link that opens the service-terms screen. The spans and movement method are set
 * once in the constructor, so text set later carries no link.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.activity.SSODXYServiceTermsActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DXYServiceView extends AppCompatTextView {

    public DXYServiceView(Context context) {
        this(context, null);
    }

    public DXYServiceView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DXYServiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        String serviceName = getContext().getString(R.string.sso_dxy_service_name);
        // The XML text is trimmed before the name is appended, so trailing spaces in the layout do
        // not separate the two.
        final String text = getText().toString().trim() + serviceName;

        final int textColor = ContextCompat.getColor(getContext(), R.color.sso_color);
        SpannableString ss = new SpannableString(text);
        // The name is compiled as a regular expression; every match in the combined text,
        // including one inside the original text, gets its own span.
        Pattern pattern = Pattern.compile(serviceName);
        Matcher matcher = pattern.matcher(ss);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    SSODXYServiceTermsActivity.start(getContext());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(textColor);
                    // The link keeps the sso_color colour but drops the default underline.
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(ss);
        // LinkMovementMethod routes taps to ClickableSpan.onClick; without it the span is only
        // drawn.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

}
