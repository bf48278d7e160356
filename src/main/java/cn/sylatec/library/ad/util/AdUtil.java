package cn.sylatec.library.ad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 广告工具：网络状态、投放时间窗、签名
 */
public class AdUtil {

    /**
     * 投放时间及上报时间的格式
     */
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前时间已到投放开始时间；时间无法解析时按不在投放期处理
     */
    public static boolean isAfterStart(String start) {
        Date date = parse(start);
        return date != null && !new Date().before(date);
    }

    /**
     * 当前时间未过投放结束时间；时间无法解析时按不在投放期处理
     */
    public static boolean isBeforeEnd(String end) {
        Date date = parse(end);
        return date != null && !new Date().after(date);
    }

    /**
     * 参数串的 MD5（32 位小写十六进制）
     */
    public static String sign(String params) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(params.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    private static Date parse(String time) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
