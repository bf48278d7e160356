/*
 * Combines a RecyclerView list with a letter slide bar. Touching a letter finds the first adapter
 * item that the SortListener matches and scrolls it to the top of the list, while a floating label
 * shows the letter until the touch ends. When the target lies below the visible range,
 * scrollToPosition only brings it into view. scrollPending then lets the next onScrolled finish
 * the move with a pixel offset. The adapter and SortListener must both be set, or a letter touch
 * matches nothing.
 */
package cn.sylatec.medicinehelper.common.widgets.standard

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager
import cn.sylatec.medicinehelper.common.widgets.PySlideBar
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.dui_view_py_sort.view.*

/**
 * 本类是基础组件，请谨慎修改相关实现
 */
class DUIPySortView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var mLayoutManager: CustomLinearLayoutManager
    private var adapter: BaseQuickAdapter<*, *>? = null
    private var sortListener: SortListener? = null
    // Last matched position, which the scroll listener reads later to finish a pending scroll.
    private var selectedIndex: Int = 0
    // Set when scrollToPosition has only brought the target into view; the next onScrolled clears
    // it.
    private var scrollPending: Boolean = false

    interface SortListener {
        /**
         * Reports whether the item datas belongs under letter str; findPosition stops at the first
         * item for which it returns true.
         */
        fun matches(str: String, datas: Any?): Boolean
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.dui_view_py_sort, this, true)
        initViews(context)
    }

    private fun initViews(context: Context) {
        mLayoutManager = CustomLinearLayoutManager(context)
        rv_result.layoutManager = mLayoutManager

        py_slide_bar.setOnTouchingLetterChangedListener(object : PySlideBar.OnTouchingLetterChangedListener {
            override fun onTouchEnd() {
                tv_selected_py.visibility = View.GONE
            }

            override fun onLetterChanged(s: String) {
                val dataList = adapter?.data
                dataList?.apply {
                    selectedIndex = findPosition(dataList, s)
                    // findPosition returns -1 when nothing matches, and this range check rejects
                    // it, so the label and the scroll are skipped.
                    if (selectedIndex in 0..size) {
                        tv_selected_py.text = s
                        tv_selected_py.visibility = View.VISIBLE
                        scrollItemToTop(selectedIndex)
                    }
                }
            }
        })

        rv_result.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (scrollPending) {
                    scrollPending = false
                    // n is the target's index among the attached children. For example, target 40
                    // with first visible item 35 gives child 5, and scrolling by that child's top
                    // moves it to the top edge.
                    val n = selectedIndex - mLayoutManager.findFirstVisibleItemPosition()
                    if (0 <= n && n < rv_result.childCount) {
                        val top = rv_result.getChildAt(n).top
                        rv_result.scrollBy(0, top)
                    }
                }
            }
        })
    }

    // Scans linearly from index 0. It returns -1 for a null or empty list, when no listener is
    // set, or when no item matches.
    private fun findPosition(array: MutableList<out Any>?, str: String): Int {
        if (null != array && !array.isEmpty() && sortListener != null) {
            var i = 0
            val count = array!!.size
            while (i < count) {
                if (sortListener != null && sortListener!!.matches(str, array!![i])) {
                    return i
                }
                i++
            }
        }

        return -1
    }

    // Three cases. A target at or above the first visible item is handled by scrollToPosition
    // alone. A visible target is scrolled by its child's top, so with first 10 and last 20,
    // position 15 uses child 5. A target below the visible range needs scrollToPosition plus the
    // pending step in onScrolled.
    private fun scrollItemToTop(position: Int) {
        val firstPosition = mLayoutManager.findFirstVisibleItemPosition()
        val lastPosition = mLayoutManager.findLastVisibleItemPosition()
        if (position <= firstPosition) {
            rv_result.scrollToPosition(position)
        } else if (position <= lastPosition) {
            val top = rv_result.getChildAt(position - firstPosition).top
            rv_result.scrollBy(0, top)
        } else {
            rv_result.scrollToPosition(position)
            scrollPending = true
        }
    }

    // The slide bar becomes visible once letters are supplied.
    fun setLetters(letters: Array<String>) {
        py_slide_bar.setLetters(letters)
        py_slide_bar.visibility = View.VISIBLE
    }

    fun setAdapter(adapter: BaseQuickAdapter<*, *>) {
        this.adapter = adapter
        rv_result.adapter = adapter
    }

    fun setDUIPySortViewListener(listener: SortListener) {
        this.sortListener = listener
    }

}
