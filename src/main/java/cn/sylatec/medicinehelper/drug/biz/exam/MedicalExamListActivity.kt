/*
 * Shows a list of medical exam items handed over by start() under the "data" extra, one row per
 * item with its title and a lock icon while the user has no valid Pro status. onCreate must read
 * the items and the Pro flag before setupList, because the adapter takes the list when it is built
 * and reads the flag on every bind. Tapping a row logs an analytics event, then opens the detail
 * screen for Pro users or the Pro purchase flow for others; a successful purchase updates the flag
 * and rebinds all rows so the locks disappear.
 */
package cn.sylatec.medicinehelper.drug.biz.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.model.MedicalExamListItem
import cn.sylatec.medicinehelper.common.service.ProPayService
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MedicalExamListActivity : BaseSwipeBackActivity() {

    private var items: ArrayList<MedicalExamListItem>? = null
    private var isPro = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        setupToolbar()
        items = intent?.getParcelableArrayListExtra("data")
        isPro = CommonApplication.userStore.isProValid
        setupList()
    }

    private fun setupList() {
        val adapter = object : BaseQuickAdapter<MedicalExamListItem, BaseViewHolder>(R.layout.item_medical_exam, items) {
            override fun convert(helper: BaseViewHolder, item: MedicalExamListItem) {
                helper.setText(R.id.tv_title, item.title)
                // Reads the isPro field on each bind rather than capturing it once, which is what
                // lets notifyDataSetChanged hide the locks after a purchase.
                helper.setVisible(R.id.iv_lock, isPro.not())
            }
        }

        adapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The adapter was built on this same list, so the clicked position indexes it
                // directly.
                val item = items?.get(position)
                if (item != null) {
                    AnalyticsUtils.trackEventWithIds(mContext, "medical_examination", "click_category", item.itemId.toString(), item.title)
                    if (isPro) {
                        MedicalExamDetailActivity.start(this@MedicalExamListActivity, item.itemId, item.title)
                    } else {
                        // Not unlocked yet: open the purchase flow and refresh the lock icons once it succeeds
                        Navigator.openProPay(this@MedicalExamListActivity, "5", object : ProPayService.ProPayCallback {
                            override fun onResult(isPro: Boolean) {
                                // The callback parameter shadows the field, so the activity must
                                // be named explicitly; the field is overwritten even when the
                                // result is false.
                                this@MedicalExamListActivity.isPro = isPro
                                // Here adapter resolves to the nullable onItemClick parameter, not
                                // the outer val, hence the safe call.
                                if (isPro) adapter?.notifyDataSetChanged()
                            }
                        })
                    }
                }
            }

        }

        // The !! fails at once if the layout lacks this view.
        val rv = findViewById<RecyclerView>(R.id.rcl_view)!!
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
    }


    private fun setupToolbar() {
        val titleView = DrugsToolbarView(this)
        titleView.setTitle("相关检验")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        super.initToolbar(toolbar, titleView)
    }

    companion object Launcher {
        @JvmStatic
        fun start(context: Context?, data: ArrayList<MedicalExamListItem>) {
            val intent = Intent(context, MedicalExamListActivity::class.java)
            intent.putExtra("data", data)
            context?.startActivity(intent)
        }
    }

}
