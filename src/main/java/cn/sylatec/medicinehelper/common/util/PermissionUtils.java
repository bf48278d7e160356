package cn.sylatec.medicinehelper.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Runtime permissions. The answer to a request arrives in the activity's
 * onRequestPermissionsResult under the given request code.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * True when the permission is already held. Otherwise it is requested, after a dialog with
     * the rationale when the user has turned it down before, and false is returned.
     */
    public static boolean requestPermissionWithRationale(final Activity activity, final String permission,
                                                         final int requestCode, String rationale) {
        if (hasPermission(activity, permission)) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            requestPermission(activity, permission, requestCode);
                        }
                    })
                    .show();
        } else {
            requestPermission(activity, permission, requestCode);
        }
        return false;
    }
}
