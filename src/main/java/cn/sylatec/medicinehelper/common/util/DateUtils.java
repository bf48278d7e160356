package cn.sylatec.medicinehelper.common.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 将一个yyyy-MM-dd HH:mm:ss字串解析为时间戳
     *
     * @param simpleTime 要解析的字串
     * @return 解析出来的时间戳
     * @throws ParseException 解析失败
     */
    public static long parseTimestamp(String simpleTime) throws ParseException {
        // A new SimpleDateFormat is made on every call because instances are not thread-safe.
        // Parsing uses the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.parse(simpleTime.toString()).getTime();
    }

    public static Date parseDate(Serializable simpleTime, String pattern) throws ParseException {
        DateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.parse(simpleTime.toString());
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    public static String formatTimestamp(long timestamp, String format) {
        Date date = new Date(timestamp);
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    public static long daysSince(long timestamp) {
        // Gives whole days in either direction, truncated: 36 hours ago and 36 hours ahead both
        // give 1.
        return Math.abs(System.currentTimeMillis() - timestamp) / 86400000L;
    }

    /**
     * The day part (yyyy-MM-dd) of a "yyyy-MM-dd HH:mm:ss" string; other text is returned as it
     * is and null as "".
     */
    public static String formatDate(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        try {
            return formatDate(parseDate(dateTime, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /**
     * A summary on one line: line breaks and runs of white space become one space, and the ends
     * are trimmed; null gives "".
     */
    public static String formatDescription(String description) {
        if (description == null) {
            return "";
        }
        return description.replaceAll("\\s+", " ").trim();
    }
}
