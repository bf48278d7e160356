package cn.sylatec.sso.util;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Cancel listener of AppUtil's progress dialog: a cancelled dialog is dismissed for the activity
 * it was shown on.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final Context context;

    public DialogCancelListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (context != null) {
            dialog.dismiss();
        }
    }
}
