/*
 * Shows an alert titled "没有权限" with a message the caller supplies. Its positive button opens the
 * runtime-permission settings page through AndPermission. The SettingRequest is built before the
 * dialog appears and is captured by the button listener.
 */
package cn.sylatec.library.picture;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.setting.SettingRequest;

public class PermissionDialog {

    /**
     * Passed to SettingRequest.start when the settings page is opened.
     */
    private static final int REQUEST_CODE_SETTING = 300;

    /**
     * messageId is a string resource id for the body text. "设置" opens the app's permission settings
     * page and "取消" closes the dialog.
     */
    public static void showPermissionDialog(Context context, int messageId) {
        // Declared final so the anonymous listener can capture it. It is built once per call,
        // before the user picks a button.
        final SettingRequest permission = AndPermission.with(context).runtime().setting();
        new AlertDialog.Builder(context).setTitle("没有权限").setMessage(messageId).setPositiveButton("设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                permission.start(REQUEST_CODE_SETTING);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }
}
