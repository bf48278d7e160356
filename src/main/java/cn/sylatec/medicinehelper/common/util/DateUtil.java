package cn.sylatec.medicinehelper.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses date text, and formats a field label for the HTML pages that show it as a heading.
 */
public class DateUtil {

    /**
     * The label as HTML text: trimmed, with &amp;, &lt;, &gt; and &quot; escaped; null gives "".
     */
    public static String format(String label) {
        if (label == null) {
            return "";
        }
        return label.trim().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The date the text gives in the pattern, or null when the text is null or does not match.
     */
    public static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
