/*
 * Text helpers for the UI: parsing a date string, colouring a substring or index range, and
 * copying text to the clipboard with a toast. Each helper catches its own failures and falls back
 * to null, unstyled text or no action.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextHelper {
    public static Date parseDate(final String dateStr) {
        if (TextUtils.isEmpty(dateStr)) return null;
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; empty
        // input or text not matching the pattern gives null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Colours only the first occurrence: "aspirin tablet" with hitsText "tablet" gets a span from
     * 8 to 14; an invalid colour string or other exception leaves the text unstyled.
     */
    public static SpannableString hightLightText(String rawText, String hitsText, String hexColor) {
        SpannableString spanStr = new SpannableString(rawText);
        try {
            if (rawText.contains(hitsText)) {
                int index = rawText.indexOf(hitsText);
                int length = hitsText.length();
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(hexColor));
                spanStr.setSpan(span, index, length + index,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
        }
        return spanStr;
    }

    /**
     * endIndex is exclusive, so "abcdef" with 1 and 3 colours "bc"; reversed indexes or ones
     * outside 0..length return the text unstyled.
     */
    public static SpannableString hightLightText(String rawText, final int beginIndex, final int endIndex, String hexColor) {
        SpannableString spanStr = new SpannableString(rawText);
        try {
            final int length = rawText.length();
            if (beginIndex < 0 || beginIndex > endIndex || endIndex > length) return spanStr;
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(hexColor));
            spanStr.setSpan(span, beginIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        return spanStr;
    }

    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
            ClipData.Item item = new ClipData.Item(text);
            String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData cd = new ClipData(new ClipDescription(text, mimeType), item);
            // Registered before setPrimaryClip so that this copy's change fires it; an exception
            // anywhere means no toast.
            cmb.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // notify once for this copy only
                    cmb.removePrimaryClipChangedListener(this);
                    Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                }
            });
            cmb.setPrimaryClip(cd);
        } catch (Exception e) {
        }
    }
}
