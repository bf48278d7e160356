/*
 * Writes debug messages to the Android log under one fixed tag, only while the JsBridgeConfig
 * debug flag is set.
 */
package cn.sylatec.library.jsbridge.util;

import android.util.Log;

import cn.sylatec.library.jsbridge.JsBridgeConfig;

public class DebugLogger {
    public static void debug(String message) {
        if (JsBridgeConfig.debug) {
            Log.d("WebJSBridge", message);
        }
    }
}
