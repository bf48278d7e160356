// Stand-in for the Kotlin Android Extensions synthetic properties of layout fragment_pro_pay.
package kotlinx.android.synthetic.main.fragment_pro_pay

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import cn.sylatec.medicinehelper.user.widgets.ProPriceView
import cn.sylatec.medicinehelper.R

/**
 * Each property looks its view up again on every read, with no caching. Reading one before the
 * fragment's view exists, or after it is destroyed, throws at view!!, and an id absent from the
 * inflated layout throws at the second !!.
 */
val android.support.v4.app.Fragment.cb_auto_renew: CheckBox get() = view!!.findViewById<CheckBox>(R.id.cb_auto_renew)!!
/**
 * divider is typed as a plain View, so only View members are reachable without a cast.
 */
val android.support.v4.app.Fragment.divider: View get() = view!!.findViewById<View>(R.id.divider)!!
val android.support.v4.app.Fragment.iv_auto_info: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_auto_info)!!
val android.support.v4.app.Fragment.ll_auto_renew: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.ll_auto_renew)!!
val android.support.v4.app.Fragment.ll_root: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.ll_root)!!
/**
 * price_one, price_two and price_three each resolve a separate ProPriceView id in the same layout.
 */
val android.support.v4.app.Fragment.price_one: ProPriceView get() = view!!.findViewById<ProPriceView>(R.id.price_one)!!
val android.support.v4.app.Fragment.price_two: ProPriceView get() = view!!.findViewById<ProPriceView>(R.id.price_two)!!
val android.support.v4.app.Fragment.price_three: ProPriceView get() = view!!.findViewById<ProPriceView>(R.id.price_three)!!
/**
 * rb_alipay and rb_wechat are independent lookups, and nothing here ties their checked states
 * together.
 */
val android.support.v4.app.Fragment.rb_alipay: RadioButton get() = view!!.findViewById<RadioButton>(R.id.rb_alipay)!!
val android.support.v4.app.Fragment.rb_wechat: RadioButton get() = view!!.findViewById<RadioButton>(R.id.rb_wechat)!!
