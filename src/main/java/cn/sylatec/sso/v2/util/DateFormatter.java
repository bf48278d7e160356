/*
 * Formats epoch milliseconds in the device's default time zone; a new SimpleDateFormat per call
 * avoids sharing that class across threads.
 */
package cn.sylatec.sso.v2.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * A time in milliseconds as yyyy-MM-dd.
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }
}
