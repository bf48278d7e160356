/*
 * Reports whether the app currently holds a given permission, using the support library's
 * ContextCompat check.
 */
package cn.sylatec.library.deviceid;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * @Description:动态权限检测
 */

public class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts as true; a denied result gives false.
        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED);

        return hasPermission;
    }

}
