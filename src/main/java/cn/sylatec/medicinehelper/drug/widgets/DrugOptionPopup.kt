/*
 * Builds a focusable popup offering three actions: favor, share and back-home. Each action has an
 * icon and a text view wired to the same handler, and every tap dismisses the popup before calling
 * the matching listener method. The favor icon shows whether the item is already favored.
 */
package cn.sylatec.medicinehelper.drug.widgets

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import cn.sylatec.medicinehelper.drug.DrugResources

object DrugOptionPopup {
    fun createOptionPopup(context: Context,
                          favored: Boolean,
                          listener: OptionPopupListener): PopupWindow {
        val view = LayoutInflater.from(context).inflate(DrugResources.Layout.layout_option_calculate, null)
        // The wrap-content size lets the inflated layout set the popup's size, and the final true
        // makes the popup focusable.
        val window = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        run {
            view.findViewById<View>(DrugResources.Id.iv_favor)!!.setOnClickListener { view ->
                window.dismiss()
                listener.onFavorClick()
            }

            view.findViewById<View>(DrugResources.Id.tv_favor)!!.setOnClickListener { view ->
                window.dismiss()
                listener.onFavorClick()
            }

            view.findViewById<View>(DrugResources.Id.iv_share)!!.setOnClickListener { view ->
                window.dismiss()
                listener.onShareClick()
            }

            view.findViewById<View>(DrugResources.Id.tv_share)!!.setOnClickListener { view ->
                window.dismiss()
                listener.onShareClick()
            }
            view.findViewById<View>(DrugResources.Id.iv_back_home)!!.setOnClickListener { view ->
                window.dismiss()
                listener.onHomeClick()
            }

            view.findViewById<View>(DrugResources.Id.tv_back_home)!!.setOnClickListener { view ->
                window.dismiss()
                listener.onHomeClick()
            }
        }

        // When favored is true the icon shows the selected collect image; otherwise it shows the
        // plain tool image.
        val imageView = view.findViewById<ImageView>(DrugResources.Id.iv_favor)!!
        imageView.setImageResource(
                if (favored) DrugResources.Drawable2.top_collect_sel else DrugResources.Drawable2.tool_collect)

        window.isOutsideTouchable = false
        // A BitmapDrawable with no bitmap draws nothing, so the window gets a non-null background
        // that does not cover the layout.
        window.setBackgroundDrawable(BitmapDrawable())
        return window
    }

    /**
     * One method per action; each is called only after the popup has been dismissed.
     */
    interface OptionPopupListener {
        fun onFavorClick()
        fun onShareClick()
        fun onHomeClick()
    }
}
