/*
 * Shows a fixed list of antibacterial category titles, and only pro users may open them. The
 * titles are the keys of categoryMap, and the adapter renders them with an arrow or a lock icon
 * depending on isVip. Tapping a row works in one of two ways. For a pro user, it looks up the
 * row's class id in categoryMap and opens InfectionDrugAntiDetailActivity. For anyone else, it
 * logs an analytics event and opens the pro payment flow. The payment callback writes the result
 * back into isVip and redraws the rows, so the icons and click behaviour switch without rebuilding
 * the fragment.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.service.ProPayService
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AntiBacteriaFragment : BaseFragment() {

    companion object {

        fun newInstance(): AntiBacteriaFragment {
            return AntiBacteriaFragment()
        }

    }

    /**
     * Read in onCreate and shared by the row renderer and the click handler; the payment callback
     * is the only other place that changes it.
     */
    private var isVip = false

    /**
     * mapOf keeps insertion order, so the list shows the titles in the order they are declared
     * here. Each key is both the displayed title and the lookup key for the class id passed to the
     * detail screen.
     */
    private val categoryMap: Map<String, String> = mapOf(
            Pair("青霉素", "penicillin"),
            Pair("碳青霉烯类&氟喹诺酮类", "carbafluor"),
            Pair("注射头孢菌素类", "injectionCephalosporins"),
            Pair("口服头孢菌素", "oralCephalosporins"),
            Pair("氨基糖苷&大环内酯类", "aminomacro"),
            Pair("四环素&糖、脂肪类", "tetrapepti"),
            Pair("恶唑烷酮类&其他", "zyvoxother"))

    private var adapter: BaseQuickAdapter<String, BaseViewHolder>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per fragment creation, so a status change made elsewhere shows up only after
        // the payment callback or when the fragment is recreated.
        isVip = CommonApplication.userStore.isProValid
        pageName = "infection_anti_bacteria_list"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_infection_drug_category_list, container, false)
        bindBaseView(view.findViewById(R.id.homeSwipeContentLayout))
        return wrapWithStatus(view)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        val toolbar = view.findViewById<DrugsToolbarView>(R.id.DrugsToolbarView)!!
        toolbar.setTitle("抗菌谱")
        bindBaseView(toolbar)

        view!!.findViewById<RecyclerView>(R.id.rv_infection_list)!!.layoutManager = LinearLayoutManager(activity)
        adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.layout_one_line_text_with_icon) {
            override fun convert(helper: BaseViewHolder?, item: String?) {
                helper?.setText(R.id.tv_title, item)
                // The icon is chosen at bind time, so rows already on screen keep their old icon
                // until the adapter is told the data changed.
                if (isVip) {
                    helper?.setImageResource(R.id.iv_icon, R.drawable.arrow_into)
                } else {
                    helper?.setImageResource(R.id.iv_icon, R.drawable.lock_icon)
                }
            }
        }
        adapter?.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                if (isVip) {
                    // Every row comes from categoryMap.keys, so the title found here is always a
                    // key and the classId lookup finds a value.
                    val title = adapter?.getItem(position) as String
                    val classId = categoryMap[title]
                    InfectionDrugAntiDetailActivity.start(mContext, classId, title)
                    AnalyticsUtils.trackEventFull(mContext, pageName, "click_anti_bacteria_item", "", "", title, null)
                } else {
                    // The same entrance value "7" goes to the analytics event and to openProPay,
                    // which keeps the tracked entrance matching the payment entry point.
                    val map = HashMap<String, Any>()
                    val entrance: Any = "7"
                    map["entrance"] = entrance
                    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", map)
                    Navigator.openProPay(activity, "7", object : ProPayService.ProPayCallback {
                        override fun onResult(enable: Boolean) {
                            // A failed or cancelled payment stores false here, so the next tap
                            // starts the payment flow again.
                            isVip = enable
                            if (isVip) {
                                // Rows are redrawn only when access was granted, because they
                                // already show the lock icon when it was not.
                                this@AntiBacteriaFragment.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }
            }
        }
        // The list data is static, so it is filled at once and never fetched.
        adapter?.setNewData(categoryMap.keys.toList())

        view!!.findViewById<RecyclerView>(R.id.rv_infection_list)!!.adapter = adapter

        // The list is shown and the loading view is hidden right away, because there is nothing to
        // wait for.
        view!!.findViewById<RecyclerView>(R.id.rv_infection_list)!!.visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.infection_loading)!!.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
