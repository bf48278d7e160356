/*
 * Scans the keyword one char at a time and reports true on the first one in the range U+4E00 to
 * U+9FA5; null or empty text yields false.
 */
package cn.sylatec.medicinehelper.common.util;

/**
 * 搜索关键词判断
 */
public class KeywordUtil {

    /**
     * 是否含有汉字（CJK 统一汉字）
     */
    public static boolean containsChinese(String keyword) {
        if (keyword == null) {
            return false;
        }
        for (int i = 0; i < keyword.length(); i++) {
            char c = keyword.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fa5') {
                return true;
            }
        }
        return false;
    }
}
