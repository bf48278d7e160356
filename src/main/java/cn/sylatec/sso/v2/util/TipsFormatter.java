/*
 * Builds the uplink-SMS instruction as styled text. highlightPhoneTips appends the fixed Chinese
 * pieces in turn and hands each of the three values to append, which colours just the text it
 * added.
 */
package cn.sylatec.sso.v2.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cn.sylatec.sso.v2.R;

/**
 * The uplink-SMS instruction: "请使用手机 {phone} 发送短信 {body} 到 {number}", the three values
 * highlighted.
 */
public class TipsFormatter {

    public static CharSequence highlightPhoneTips(Context context, String phone, String smsBody, String smsNumber) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The colour is resolved once from the sso_color resource and reused for all three spans.
        int color = ContextCompat.getColor(context, R.color.sso_color);
        sb.append("请使用手机 ");
        append(sb, phone, color);
        sb.append(" 发送短信 ");
        append(sb, smsBody, color);
        sb.append(" 到 ");
        append(sb, smsNumber, color);
        return sb;
    }

    private static void append(SpannableStringBuilder sb, String text, int color) {
        // start is read before appending, so the span covers only the newly added value and not
        // the fixed text before it.
        int start = sb.length();
        sb.append(text == null ? "" : text);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
