package cn.sylatec.medicinehelper.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the link in a text that was shared out of the app and copied back.
 */
public class ShareUrlParser {

    private static final Pattern URL = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");

    private ShareUrlParser() {
    }

    /**
     * The first http(s) link in the text, or null when there is none.
     */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }
}
