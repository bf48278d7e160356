/*
 * Logs push debug messages under one tag, and a null message prints as "null".
 */
package cn.sylatec.library.push.util;

import android.util.Log;

/**
 * 小米推送日志
 */
public class PushLogger {

    public static void log(String msg) {
        Log.d("DXYPush", String.valueOf(msg));
    }
}
