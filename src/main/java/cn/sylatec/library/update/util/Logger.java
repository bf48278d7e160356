/*
 * Writes debug and error messages to logcat under a single tag, and only while
 * UpdateConfig.debugMode is true.
 */
package cn.sylatec.library.update.util;

import android.util.Log;

import cn.sylatec.library.update.UpdateConfig;

/**
 * 打印工具
 */
public class Logger {

    public static void logDebug(String msg) {
        if (UpdateConfig.debugMode) {
            Log.d("DXYUpdateChecker", msg);
        }
    }

    public static void logError(String msg) {
        if (UpdateConfig.debugMode) {
            Log.d("DXYUpdateChecker", msg);
        }
    }

}
