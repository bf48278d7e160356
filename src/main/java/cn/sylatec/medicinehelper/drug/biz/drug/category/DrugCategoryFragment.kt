/*
 * Shows a three-tab header whose tabs each put a different child fragment into frame_layout_drug.
 * onViewCreated wires the tab clicks through bindTabClicks, which also selects tab 1, so the
 * container is filled as soon as the view exists. Every tab click goes through updateTabs. It
 * first resets all three labels and indicators to the unselected look, then highlights only the
 * chosen tab and swaps in that tab's fragment. onResume records a page view each time the fragment
 * returns to the foreground.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.FragmentUtils
import cn.sylatec.medicinehelper.drug.R
import kotlinx.android.synthetic.main.fragment_drug_category.*

class DrugCategoryFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_drug_category, container, false)
        // pageName is assigned before the view is returned, so it is already set when
        // onViewCreated and the later callbacks run.
        pageName = "drug_classification"
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindTabClicks()
    }

    private fun bindTabClicks() {
        tv_drug_western.setOnClickListener {
            updateTabs(1)
        }
        tv_drug_chinese.setOnClickListener {
            updateTabs(2)
        }
        tv_drug_fav.setOnClickListener {
            updateTabs(3)
        }
        // Selects the first tab by default; without this call the frame stays empty until the user
        // taps a tab.
        updateTabs(1)
    }

    // id is expected to be 1, 2 or 3. Any other value leaves all three tabs in the reset,
    // unselected state and replaces no fragment.
    private fun updateTabs(id: Int) {
        tv_drug_western.setTextColor(resources.getColor(R.color.color_999999))
        tv_drug_chinese.setTextColor(resources.getColor(R.color.color_999999))
        tv_drug_fav.setTextColor(resources.getColor(R.color.color_999999))
        tv_drug_western.typeface = Typeface.DEFAULT
        tv_drug_chinese.typeface = Typeface.DEFAULT
        tv_drug_fav.typeface = Typeface.DEFAULT
        indicator_west.visibility = View.GONE
        indicator_chinese.visibility = View.GONE
        indicator_fav.visibility = View.GONE
        when (id) {
            1 -> {
                tv_drug_western.setTextColor(resources.getColor(R.color.colorAccent))
                tv_drug_western.typeface = Typeface.DEFAULT_BOLD
                indicator_west.visibility = View.VISIBLE
                // Tabs 1 and 2 load the same fragment class and differ only in the number passed
                // to newInstance. Tapping the tab that is already selected still calls
                // replaceFragmentIn with a fresh instance.
                FragmentUtils.replaceFragmentIn(fragmentManager, R.id.frame_layout_drug, DrugCategoryFragment2.newInstance(17))
            }
            2 -> {
                tv_drug_chinese.setTextColor(resources.getColor(R.color.colorAccent))
                tv_drug_chinese.typeface = Typeface.DEFAULT_BOLD
                indicator_chinese.visibility = View.VISIBLE
                FragmentUtils.replaceFragmentIn(fragmentManager, R.id.frame_layout_drug, DrugCategoryFragment2.newInstance(18))
            }
            3 -> {
                tv_drug_fav.setTextColor(resources.getColor(R.color.colorAccent))
                tv_drug_fav.typeface = Typeface.DEFAULT_BOLD
                indicator_fav.visibility = View.VISIBLE
                FragmentUtils.replaceFragmentIn(fragmentManager, R.id.frame_layout_drug, SubscribedDrugCategoryFragment.newInstance())
            }
        }
    }

    override fun onViewCreatedDelayed() {
        super.onViewCreatedDelayed()

    }


    override fun onResume() {
        super.onResume()
        AnalyticsUtils.trackPageView(context, "list_category-drug", "", "", "")
    }

    companion object {
        /**
         * The arguments bundle is empty, and this class never reads its arguments.
         */
        fun create(): DrugCategoryFragment {
            val bundle = Bundle()
            val fragment = DrugCategoryFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
