package cn.sylatec.medicinehelper.common.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtils {

    private ProgressDialogUtils() {
    }

    /**
     * Shows and returns a spinner dialog with the message; the caller dismisses it.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
