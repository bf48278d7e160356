/*
 * Writes a string to a new file in a per-package "log" directory under a chosen storage root, and
 * reads a file back as one UTF-8 string. writeLog gets the file name from generateFileName and the
 * folder from getLogDir, which goes through getDirectory and getStoragePath and creates the folder
 * on demand. The root is the EXTERNAL_STORAGE environment value when it starts with /mnt/ and
 * differs from the mounted external-storage directory. Otherwise it is that directory, or null
 * when nothing is mounted. I/O errors are logged or printed and become a null result rather than
 * being thrown.
 */
package cn.sylatec.library.log.util;

import android.content.Context;
import android.os.Environment;

import cn.sylatec.library.log.LogConfig;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class LogFileStorage {

    /**
     * Each character is one of the ten digits. Math.random() * 10 lies in [0, 10), so the cast
     * gives 0 to 9 and charAt stays in range. A length of 0 gives an empty string.
     */
    private static String randomDigits(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = "0123456789".charAt((int) (Math.random() * 10));
        }
        return String.valueOf(chars);
    }

    /**
     * Two calls in the same millisecond produce the same name only when both five-digit suffixes
     * match, a chance of one in 100000.
     */
    public static String generateFileName() {
        long currentMillis = System.currentTimeMillis();
        return currentMillis + randomDigits(5);
    }

    public static File getLogDir(Context context) {
        return getDirectory(context, "log");
    }

    public static File getZipDir(Context context) {
        return getDirectory(context, "zip");
    }

    /**
     * LogConfig.logDir is joined to the package name with no separator, so any separator between
     * them must be part of logDir. The same File is returned whether or not mkdirs succeeds.
     */
    public static File getDirectory(Context context, String sub) {
        String packageName = context.getPackageName();
        // If getStoragePath returns null, File(String, String) uses the child alone, so the
        // directory becomes relative to the process working directory.
        File dir = new File(getStoragePath(), LogConfig.logDir + packageName + File.separator + sub);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // Prefers the EXTERNAL_STORAGE environment value when it is a different path under /mnt/
    public static String getStoragePath() {
        Map<String, String> map = System.getenv();
        String path = map.get("EXTERNAL_STORAGE");
        String externalPath = getExternalStoragePath();
        // When external storage is not mounted, externalPath is null and equals() is false, so a
        // /mnt/ value is chosen.
        if (path != null && path.startsWith("/mnt/") && !path.equals(externalPath)) {
            return path;
        }
        // Reached when the variable is unset, lies outside /mnt/, or equals the external
        // directory; the result is null when storage is not mounted.
        return externalPath;
    }

    public static String getExternalStoragePath() {
        if (isExternalStorageMounted()) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the new file, or null for null input or an IOException. Closing in finally releases
     * the sink even when the write throws, and an exception from close is caught by the outer
     * catch.
     */
    public static File writeLog(Context context, String encryptJson) {
        if (encryptJson == null) {
            LogUtils.logInfo("encryptJson is null");
            return null;
        }
        String filename = generateFileName();
        File parentDir = getLogDir(context);
        File file = new File(parentDir, filename);
        LogUtils.logInfo(file.getAbsolutePath());
        try {
            BufferedSink dest = Okio.buffer(Okio.sink(file));
            try {
                // 写入报文
                dest.writeUtf8(encryptJson);
            } finally {
                dest.close();
            }
            return file;
        } catch (IOException e) {
            LogUtils.logInfo("writeStatisticsLog:" + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the whole file in one call. Any IOException, including FileNotFoundException for a
     * missing file, leaves the result null.
     */
    public static String readLog(Context context, File file) {
        String encryptJson = null;
        try {
            BufferedSource sourceRead = Okio.buffer(Okio.source(file));
            try {
                encryptJson = sourceRead.readUtf8();
            } finally {
                sourceRead.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encryptJson;
    }
}
