/*
 * Holds process-wide static settings for the update flow and stores per-version ignore flags in
 * SharedPreferences. The channel comes from setChannel if set, else from the manifest meta-data
 * key dxy_app_channel, else "General".
 */
package cn.sylatec.library.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * 版本更新的配置
 */
public class UpdateConfig {

    /**
     * Controls whether Logger writes anything.
     */
    public static boolean debugMode = false;

    private static String channel;

    /**
     * Read by UpdateChecker.check and cleared by the dialog's later button.
     */
    public static boolean promptEnabled = true;

    private static boolean checked;

    // 存储忽略选项文件的sharedPreferences的名称
    private static String prefsName = "dxy_update_shared_preferences";

    /**
     * 设置渠道，没有则使用默认值
     */
    public static void setChannel(String channel) {
        UpdateConfig.channel = channel;
    }

    /**
     * 获取渠道信息
     */
    public static String getChannel(Context context) {
        // A non-empty value read from meta-data is cached in the field. An empty result is read
        // again on every call.
        if (TextUtils.isEmpty(channel)) {
            channel = readMetaData(context, "dxy_app_channel");
        }
        if (TextUtils.isEmpty(channel)) {
            return "General";
        }
        return channel;
    }

    /**
     * 根据key，读取ApplicationInfo的meta data
     *
     * @param context 上下文
     * @param key key
     * @return 对应的数值
     */
    private static String readMetaData(Context context, String key) {
        if (context != null) {
            try {
                ApplicationInfo ainfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ainfo.metaData != null) {
                    // getString returns null when the key is missing, and getChannel treats null
                    // the same as empty.
                    return ainfo.metaData.getString(key);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        return "";
    }

    public static boolean isChecked() {
        return checked;
    }

    public static void ignoreVersion(Context context, String version) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Each ignored version is its own boolean key, so ignoring "2.1" does not affect "2.2".
        // apply() writes the change asynchronously.
        sp.edit().putBoolean(version, true).apply();
    }

    public static boolean isVersionIgnored(Context context, String version) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getBoolean(version, false);
    }
}
