/*
 * Shows a centered progress dialog with a default or caller-given message and returns it, so the
 * caller is responsible for dismissing it. The dialog is cancelable; cancelling it only closes the
 * dialog and shows a short toast, leaving any running work untouched.
 */
package cn.sylatec.library.jsbridge.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

public class LoadingDialogs {
    public static ProgressDialog showLoading(final Context context) {
        return showLoading(context, "  请稍候...");
    }

    public static ProgressDialog showLoading(final Context context, String message) {
        ProgressDialog pd = ProgressDialog.show(context, "", message);
        Window win = pd.getWindow();
        win.setGravity(Gravity.CENTER);
        pd.setCancelable(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, "自动转入后台加载", Toast.LENGTH_SHORT).show();
            }
        });
        return pd;
    }
}
