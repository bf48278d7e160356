/*
 * Shows a small informational dialog built from dialog_level_intro that closes on its confirm
 * button or on a tap outside. The companion show adds it to the given FragmentManager under the
 * tag "levelIntro" and commits the transaction. onCreateDialog removes the title bar, and
 * onActivityCreated makes the window transparent and full width before the base class attaches the
 * view.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import cn.sylatec.medicinehelper.drug.R

class LevelIntroDialog : DialogFragment(), View.OnClickListener {

    companion object {

        /**
         * commitAllowingStateLoss avoids an IllegalStateException when this is called after the
         * host has saved its state. The cost is that the dialog may not be restored after the
         * process is recreated.
         */
        fun show(manager: FragmentManager) {
            val dialog = LevelIntroDialog()
            val transaction = manager.beginTransaction()
            transaction.add(dialog, "levelIntro")
            transaction.commitAllowingStateLoss()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_level_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.tv_level_confirm)!!.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // By this point onCreateDialog has built the dialog, so its window exists. The transparent
        // background lets the layout's own background show, and MATCH_PARENT by WRAP_CONTENT
        // stretches the dialog to full screen width.
        dialog.window?.let {
            val window = it
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is set, and DialogFragment sets the
        // content later, in onActivityCreated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_level_confirm) {
            // The state-loss variant matches how the dialog is shown, so dismissing also does not
            // throw after state is saved.
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
