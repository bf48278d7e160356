package cn.sylatec.medicinehelper.common.util;

import java.util.regex.Pattern;

public class KeywordUtil {

    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    private KeywordUtil() {
    }

    /**
     * True when the text holds at least one Chinese character.
     */
    public static boolean containsChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }
}
