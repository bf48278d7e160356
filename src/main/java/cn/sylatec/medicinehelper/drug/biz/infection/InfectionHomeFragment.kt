/*
 * Serves as the entry screen of the infection section, with three tappable areas. The search bar
 * opens InfectionSearchActivity. The anti-bacteria tile always pushes AntiBacteriaFragment into
 * fl_container. The liver tile pushes LiverTableFragment only when isVip is true; otherwise it
 * logs a tracked event and starts the pro payment flow. isVip is read from the user store in
 * onCreate, and the payment callback updates it.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.service.ProPayService
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.FragmentUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R

class InfectionHomeFragment : BaseFragment() {

    private var isVip = false

    companion object {

        @JvmStatic
        fun newInstance(): InfectionHomeFragment {
            return InfectionHomeFragment()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageName = "infection"
        isVip = CommonApplication.userStore.isProValid
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return wrapWithStatus(inflater.inflate(R.layout.fragment_infection_home, container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        // Runs after initViews has already bound the toolbar, so the content layout is bound
        // second.
        bindBaseView(view.findViewById<View>(R.id.homeSwipeContentLayout), true)
    }

    private fun initViews(view: View) {
        val toolbar = view.findViewById<DrugsToolbarView>(R.id.DrugsToolbarView)!!
        toolbar.setTitle("")
        toolbar.setUnderlineVisible(false)
        bindBaseView(toolbar)

        view!!.findViewById<LinearLayout>(R.id.search)!!.setOnClickListener {
            startActivity(Intent(activity, InfectionSearchActivity::class.java))
            AnalyticsUtils.trackEvent(mContext, pageName, "open_infection_search")
        }

        // Nothing is checked here because AntiBacteriaFragment shows its rows to everyone and
        // checks isVip on each item tap.
        view!!.findViewById<RelativeLayout>(R.id.rl_anti)!!.setOnClickListener { _ ->
            FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, AntiBacteriaFragment.newInstance(), AntiBacteriaFragment::class.java.name, true, true)
        }

        view!!.findViewById<RelativeLayout>(R.id.rl_liver)!!.setOnClickListener {
            // The check uses isVip as it is at tap time, so access granted through an earlier
            // payment callback takes effect on the next tap.
            if (isVip) {
                FragmentUtils.addFragmentWithAnimation(fragmentManager, R.id.fl_container, LiverTableFragment.newInstance(), LiverTableFragment::class.java.name, true, true)
            } else {
                val map = HashMap<String, Any>()
                val entrance: Any = "8"
                map["entrance"] = entrance
                // The extra carries entrance "8", which is the same value passed to openProPay
                // below.
                AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", map)

                Navigator.openProPay(activity, "8", object : ProPayService.ProPayCallback {
                    override fun onResult(enable: Boolean) {
                        // The callback only stores the result and does not navigate, so after a
                        // successful payment the user taps the liver tile again to open the table.
                        isVip = enable
                    }
                })
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
