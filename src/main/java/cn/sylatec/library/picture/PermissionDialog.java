package cn.sylatec.library.picture;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.yanzhenjie.permission.g;

public class PermissionDialog {

    /**
     * messageId is a string resource id for the body text. Both buttons act on the same instance
     * obtained from b_2.b(context): "设置" calls b() and "取消" calls c().
     */
    public static void showPermissionDialog(Context context, int messageId) {
        final g permission = com.yanzhenjie.permission.b_2.b(context);
        new AlertDialog.Builder(context).setTitle("没有权限").setMessage(messageId).setPositiveButton("设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                permission.b();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                permission.c();
            }
        }).show();
    }
}
