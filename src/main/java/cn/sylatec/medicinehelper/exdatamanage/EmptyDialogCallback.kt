/*
 * A dialog button callback whose onClick does nothing, for dialogs whose button needs no
 * follow-up.
 */
package cn.sylatec.medicinehelper.exdatamanage

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object EmptyDialogCallback : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {

    }
}
