/*
 * Dialog button callback that dismisses the dialog it belongs to, whichever button was pressed.
 */
package cn.sylatec.medicinehelper.user.biz.pro

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialogCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
