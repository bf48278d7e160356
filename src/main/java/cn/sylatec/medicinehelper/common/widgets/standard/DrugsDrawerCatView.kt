/*
 * Shows a tappable list of category strings: the constructor inflates the layout and wires a
 * RecyclerView to a quick adapter that starts empty. setData swaps in the list, and each tap is
 * passed to the registered OnClickMenuListener with the item text and its position. The listener
 * is read when a tap happens, so it can be registered before or after data is loaded. setTitle
 * writes a heading text.
 */
package cn.sylatec.medicinehelper.common.widgets.standard

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 药品抽屉侧栏 分类列表
 */
class DrugsDrawerCatView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    // declared before init so that its initializer does not reset the adapter set up there
    private var adapter: BaseQuickAdapter<String, BaseViewHolder>? = null

    private var listener: OnClickMenuListener? = null

    /**
     * Inflating with attachToRoot true adds the layout under this view first, which
     * setupRecyclerView needs so its findViewById can locate the RecyclerView.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.drugs_drawer_cat_view, this, true)
        setupRecyclerView(context)
    }

    private fun setupRecyclerView(context: Context) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.layoutManager = CustomLinearLayoutManager(context)
        // The backing list starts empty, so no rows show until setData is called.
        adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.simple_list_item_1, ArrayList<String>()) {

            override fun convert(helper: BaseViewHolder, item: String) {
                helper.setText(R.id.tv_title, item)
                helper.setTextColor(R.id.tv_title, ContextCompat.getColor(context, R.color.color_666666))
            }
        }
        adapter?.apply {
            // The tap reads the listener field at tap time rather than capturing it here; if the
            // adapter has no data list, the tap is ignored.
            setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
                listener?.onClickMenu(data?.get(position) ?: return@OnItemClickListener, position)
            })
        }

        recyclerView.adapter = adapter
    }

    fun setData(data: ArrayList<String>) {
        adapter?.apply {
            // setNewData replaces the whole list rather than appending to it.
            setNewData(data)
        }
    }

    /**
     * 设置标题
     */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tv_title)!!.text = title
    }

    /**
     * 设置监听
     */
    fun setDrugsDrawerCatViewListener(listener: OnClickMenuListener) {
        this.listener = listener
    }


    /**
     * Callback for a row tap; position is the adapter position of the tapped row.
     */
    interface OnClickMenuListener {
        fun onClickMenu(item: String, position: Int)
    }
}
