/*
 * Records the app version just before an install, and supplies the previous version and the update
 * type to the update request.
 */
package cn.sylatec.library.update.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.library.update.UpdateConfig;
import cn.sylatec.sso.v2.util.DeviceInfo;

/**
 * 存旧版本信息辅助类
 */

public class VersionStore {
    public static void saveOldVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("dxy_update", Context.MODE_PRIVATE);
        // This is written just before the installer opens, so it holds the version that was
        // running when the installer was last started.
        sp.edit().putString("dxy_update_old_version", AppInfo.getVersionName(context)).apply();
    }

    public static String getOldVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("dxy_update", Context.MODE_PRIVATE);
        return sp.getString("dxy_update_old_version", "");
    }

    public static String getOldVersionOrUnknown(Context context) {
        String oldVersion = getOldVersion(context);
        // An empty or missing value is reported as "unknown".
        if (TextUtils.isEmpty(oldVersion)) {
            return "unknown";
        } else {
            return oldVersion;
        }
    }

    /**
     * A manual check gives "manual". Otherwise, a checked config or a stored old version gives
     * "update". With nothing stored, a logged-in user gives "update" and anyone else gives
     * "install".
     */
    public static String getUpdateType(Context context, boolean isManual) {
        if (isManual) {
            return "manual";
        } else {
            if (UpdateConfig.isChecked()) {
                return "update";
            } else {
                if (TextUtils.isEmpty(VersionStore.getOldVersion(context))) {
                    if (DeviceInfo.isLoggedIn(context)) {
                        return "update";
                    } else {
                        return "install";
                    }
                } else {
                    return "update";
                }
            }
        }
    }

}
