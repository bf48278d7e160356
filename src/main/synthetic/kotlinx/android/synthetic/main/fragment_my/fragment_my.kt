// Stand-in for the Kotlin Android Extensions synthetic properties of layout fragment_my.
package kotlinx.android.synthetic.main.fragment_my

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.sylatec.medicinehelper.user.widgets.SimpleItemView
import cn.sylatec.medicinehelper.R

/**
 * Each property searches the fragment's root view anew on every read and stores nothing between
 * reads, so code that touches one many times repeats the search. view!! throws outside the span
 * from onCreateView to onDestroyView, and the second !! throws when this layout lacks the id.
 */
val android.support.v4.app.Fragment.cl_edit_info: View get() = view!!.findViewById<View>(R.id.cl_edit_info)!!
val android.support.v4.app.Fragment.cl_hcp_entrance: View get() = view!!.findViewById<View>(R.id.cl_hcp_entrance)!!
val android.support.v4.app.Fragment.cl_pro_state: View get() = view!!.findViewById<View>(R.id.cl_pro_state)!!
/**
 * The item_ entries are SimpleItemView instances, and a view of another class under one of these
 * ids fails with a ClassCastException when read.
 */
val android.support.v4.app.Fragment.item_dd_mall: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_dd_mall)!!
val android.support.v4.app.Fragment.item_fav: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_fav)!!
val android.support.v4.app.Fragment.item_find_job: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_find_job)!!
val android.support.v4.app.Fragment.item_invite: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_invite)!!
val android.support.v4.app.Fragment.item_offline_data: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_offline_data)!!
val android.support.v4.app.Fragment.item_subscribe: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_subscribe)!!
val android.support.v4.app.Fragment.item_task_center: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_task_center)!!
val android.support.v4.app.Fragment.item_task_upload_instruction: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_task_upload_instruction)!!
val android.support.v4.app.Fragment.item_update: SimpleItemView get() = view!!.findViewById<SimpleItemView>(R.id.item_update)!!
/**
 * iv_ad, iv_dismiss_ad and ll_ad are each found on their own. Hiding ll_ad does not make the other
 * lookups fail, since findViewById still finds hidden children.
 */
val android.support.v4.app.Fragment.iv_ad: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_ad)!!
val android.support.v4.app.Fragment.iv_dismiss_ad: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_dismiss_ad)!!
val android.support.v4.app.Fragment.iv_message: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_message)!!
val android.support.v4.app.Fragment.iv_pro_icon: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_pro_icon)!!
val android.support.v4.app.Fragment.iv_pro_tag: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_pro_tag)!!
val android.support.v4.app.Fragment.iv_setting: ImageView get() = view!!.findViewById<ImageView>(R.id.iv_setting)!!
val android.support.v4.app.Fragment.my_index_userAvatar: ImageView get() = view!!.findViewById<ImageView>(R.id.my_index_userAvatar)!!
val android.support.v4.app.Fragment.ll_ad: LinearLayout get() = view!!.findViewById<LinearLayout>(R.id.ll_ad)!!
/**
 * pro_state_bg is typed as a plain View, like the cl_ entries above, so only View members are
 * available without a cast.
 */
val android.support.v4.app.Fragment.pro_state_bg: View get() = view!!.findViewById<View>(R.id.pro_state_bg)!!
val android.support.v4.app.Fragment.tv_hcp_into: TextView get() = view!!.findViewById<TextView>(R.id.tv_hcp_into)!!
/**
 * tv_pro_1 to tv_pro_3 are three separate ids with no array behind them, so code handling all
 * three has to name each one.
 */
val android.support.v4.app.Fragment.tv_pro_1: TextView get() = view!!.findViewById<TextView>(R.id.tv_pro_1)!!
val android.support.v4.app.Fragment.tv_pro_2: TextView get() = view!!.findViewById<TextView>(R.id.tv_pro_2)!!
val android.support.v4.app.Fragment.tv_pro_3: TextView get() = view!!.findViewById<TextView>(R.id.tv_pro_3)!!
val android.support.v4.app.Fragment.tv_user_name: TextView get() = view!!.findViewById<TextView>(R.id.tv_user_name)!!
val android.support.v4.app.Fragment.view_hcp_space: View get() = view!!.findViewById<View>(R.id.view_hcp_space)!!
/**
 * view_new_msg is a plain View found the same way. Any state it shows lives in the view itself,
 * not in this property.
 */
val android.support.v4.app.Fragment.view_new_msg: View get() = view!!.findViewById<View>(R.id.view_new_msg)!!
