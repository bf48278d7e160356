/*
 * Builds a home page with a search entry and three feature cards, which open EbmDescActivity with
 * types 0, 1 and 2. Every tap also logs an analytics event. The inflated layout is wrapped by
 * wrapSwipeView before it is returned. onViewCreated then wires the clicks and enables swipe on
 * homeSwipeContentLayout.
 */
package cn.sylatec.medicinehelper.drug.biz.evidence

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import kotlinx.android.synthetic.main.fragment_ebm_home.*

class EbmHomeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // pageName is set first because every event logged in setupViews and trackFeature is filed
        // under it.
        this.pageName = "edm_add_main"
        val view = inflater.inflate(R.layout.fragment_ebm_home, container, false)
        return wrapSwipeView(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        setSwipeEnabled(view.findViewById<View>(R.id.homeSwipeContentLayout), true)
    }

    private fun setupViews(view: View) {
        // The toolbar is stored in drugsToolbarView with an empty title and no underline. The !!
        // throws if the layout lacks this id.
        val toolbarView = view.findViewById<DrugsToolbarView>(R.id.DrugsToolbarView)!!
        toolbarView.setTitle("")
        toolbarView.setUnderlineVisible(false)
        drugsToolbarView = toolbarView
        search.setOnClickListener {
            EbmSearchActivity.start(activity)
            AnalyticsUtils.trackEvent(mContext, pageName, "open_edm_search")
        }
        cl_dose.setOnClickListener {
            EbmDescActivity.Launcher.start(activity, 0)
            trackFeature(0)
        }
        cl_instructions.setOnClickListener {
            EbmDescActivity.Launcher.start(activity, 1)
            trackFeature(1)
        }
        cl_patient.setOnClickListener {
            EbmDescActivity.Launcher.start(activity, 2)
            trackFeature(2)
        }
    }

    // feature carries the same number passed to EbmDescActivity, so a tap on cl_instructions logs
    // feature=1 under click_feature_description.
    private fun trackFeature(feature: Int) {
        val pair: MutableMap<String, Any> = HashMap()
        pair["feature"] = feature
        AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_feature_description", pair)
    }

    companion object {
        @JvmStatic
        fun create(): EbmHomeFragment {
            return EbmHomeFragment()
        }
    }
}
