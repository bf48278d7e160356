/*
 * Static helpers for the logging library. getDeviceDescription joins manufacturer, model and OS
 * release with underscores, and buildSignature takes an MD5 over app, device and session values
 * plus a salt from DXYLogJni. logInfo writes under the "DXYLog" tag only when LogConfig.debug is
 * true.
 */
package cn.sylatec.library.log.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.sylatec.library.log.LogConfig;
import cn.sylatec.library.log.jni.DXYLogJni;

public class LogUtils {

    public static String getDeviceDescription() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
    }

    /**
     * The five parts are concatenated with no separator, so their order and exact text both decide
     * the hash.
     */
    public static String buildSignature(Context context) {
        return cn.sylatec.sso.v2.util.Md5Util.md5(cn.sylatec.library.util.AppInfo.getAppId(context) + cn.sylatec.sso.v2.util.DeviceInfo.getDeviceName(context) + cn.sylatec.sso.v2.util.DeviceInfo.getHashedSystemInfo() + cn.sylatec.library.util.SessionInfo.get().getSessionId() + new DXYLogJni().getSalt());
    }

    public static void logInfo(String msg) {
        if (LogConfig.debug) {
            Log.i("DXYLog", msg);
        }
    }
}
