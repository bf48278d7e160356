package cn.sylatec.library.gpush.log;

import android.util.Log;

/**
 * 个推日志
 */
public class GPushLogger {

    private static final String TAG = "DXYGPush";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
