// Stand-in for the Kotlin Android Extensions synthetic properties of layout fragment_drug_category.
package kotlinx.android.synthetic.main.fragment_drug_category

import android.view.View
import android.widget.TextView
import cn.sylatec.medicinehelper.R

/**
 * Fragment.view is null before onCreateView returns and after onDestroyView, so reading any of
 * these properties then throws at view!!. The second !! throws when the id is absent from the
 * fragment's layout.
 */
val android.support.v4.app.Fragment.tv_drug_western: TextView get() = view!!.findViewById<TextView>(R.id.tv_drug_western)!!
val android.support.v4.app.Fragment.tv_drug_chinese: TextView get() = view!!.findViewById<TextView>(R.id.tv_drug_chinese)!!
val android.support.v4.app.Fragment.tv_drug_fav: TextView get() = view!!.findViewById<TextView>(R.id.tv_drug_fav)!!
/**
 * The three indicators are typed as plain View, so only View members are available on them.
 */
val android.support.v4.app.Fragment.indicator_west: View get() = view!!.findViewById<View>(R.id.indicator_west)!!
val android.support.v4.app.Fragment.indicator_chinese: View get() = view!!.findViewById<View>(R.id.indicator_chinese)!!
val android.support.v4.app.Fragment.indicator_fav: View get() = view!!.findViewById<View>(R.id.indicator_fav)!!
