/*
 * A bottom toolbar whose icons report fixed tab indices to a TabClickListener and whose visible
 * icons depend on a style constant. Both menu icons report 1, favourite reports 2, share 3 and
 * correction 4. setStyle stores the style and hides the icons that style excludes. Only
 * RECENT_USER makes an icon visible, iv_menu_single, so icons hidden by an earlier setStyle stay
 * hidden after a later one.
 */
package cn.sylatec.medicinehelper.common.widgets.standard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import cn.sylatec.medicinehelper.common.R
import kotlinx.android.synthetic.main.drugs_bottom_toolbar.view.*

/**
 * 本类是基础组件，请谨慎修改相关实现
 */
class DrugsBottomToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    // When no listener has been set, clicks do nothing.
    private var listener: TabClickListener? = null

    private var style: Int = 0

    interface TabClickListener {
        fun onTabClick(index: Int)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.drugs_bottom_toolbar, this, true)
        initClickListeners(context)
    }

    private fun initClickListeners(context: Context) {

        iv_menu.setOnClickListener { listener?.onTabClick(1) }

        iv_menu_single.setOnClickListener { listener?.onTabClick(1) }

        iv_favor.setOnClickListener { listener?.onTabClick(2) }

        iv_share.setOnClickListener { listener?.onTabClick(3) }

        iv_correct.setOnClickListener { listener?.onTabClick(4) }
    }

    // Hides icons according to the style. For example, BOOKMARKED hides the menu and correction
    // icons, and RECENT_OPEN hides share and correction. DEFAULT and any unlisted value change
    // nothing.
    private fun applyStyle() {
        when (style) {
            DEFAULT -> {
            }
            CATEGORY -> iv_correct.visibility = View.GONE
            BOOKMARKED -> {
                iv_menu.visibility = View.GONE
                iv_correct.visibility = View.GONE
            }
            RECENT_USER -> {
                hideAllIcons()
                iv_menu_single.visibility = View.VISIBLE
            }
            RECENT_OPEN -> {
                iv_share.visibility = View.GONE
                iv_correct.visibility = View.GONE
            }
            NONE -> {
                hideAllIcons()
            }
        }
    }

    private fun hideAllIcons() {
        iv_favor.visibility = View.GONE
        iv_share.visibility = View.GONE
        iv_correct.visibility = View.GONE
        iv_menu.visibility = View.GONE
        iv_menu_single.visibility = View.GONE
    }

    // Swaps the favourite icon between the selected drawable and the normal drawable.
    fun setFavorState(isCollect: Boolean) {
        iv_favor.setImageResource(if (isCollect) R.drawable.top_collect_sel else R.drawable.tool_collect)
    }

    fun setStyle(style: Int) {
        this.style = style
        applyStyle()
    }

    fun setDrugsBottomToolbarListener(listener: TabClickListener) {
        this.listener = listener
    }

    companion object {

        /**
         * 默认样式
         */
        const val DEFAULT = 0

        /**
         * Style values that are passed to setStyle and matched in applyStyle.
         */
        const val CATEGORY = 1

        const val BOOKMARKED = 2

        const val RECENT_USER = 3

        const val RECENT_OPEN = 4

        /**
         * 无图标
         */
        const val NONE = -1
    }

}
