/*
 * Static helpers that read app and device identity from the Context and Build, shared by other
 * libraries. The package name is the app id. Name and version come from PackageManager and fall
 * back to empty strings. getUserAgent and getMt are built from the other getters, and getDeviceId
 * hands off to DeviceIdProvider.
 */
package cn.sylatec.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.sylatec.library.deviceid.DeviceIdProvider;

/**
 * 应用及设备信息，供各基础库共用
 */
public class AppInfo {

    /**
     * 应用标识，即包名
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * 应用名称，取不到时为空字符串
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // A null ApplicationInfo skips the label lookup, and a null label, like a null info, gives
        // "".
        CharSequence label = info == null ? null : context.getPackageManager().getApplicationLabel(info);
        return label == null ? "" : label.toString();
    }

    /**
     * 版本名，取不到时为空字符串
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 追加到 WebView UA 之后的应用标识，如 " cn.sylatec.medicinehelper/1.0"
     */
    public static String getUserAgent(Context context) {
        // Leading space included; for package a.b with versionName 1.0 this is " a.b/1.0", and
        // with no version name it ends in a bare slash, " a.b/".
        return " " + getAppId(context) + "/" + getVersionName(context);
    }

    /**
     * 设备名：厂商_型号
     */
    public static String getDeviceName() {
        // For manufacturer X and model Y the result is "X_Y"; getMt returns exactly this same
        // string.
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }

    /**
     * 统计用的机型（app-mt 头）
     */
    public static String getMt() {
        return getDeviceName();
    }

    public static String getDeviceId(Context context) {
        return DeviceIdProvider.getDeviceId(context);
    }
}
