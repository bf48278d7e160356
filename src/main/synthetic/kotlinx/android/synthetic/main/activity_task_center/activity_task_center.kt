// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_task_center.
package kotlinx.android.synthetic.main.activity_task_center

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.sylatec.medicinehelper.user.biz.task.widget.TaskSignProgressView
import cn.sylatec.medicinehelper.R

/**
 * These are extensions on every Activity, so they compile in any activity that imports this
 * package. Only an activity showing this layout finds the views.
 */
val android.app.Activity.iv_task_arrow_up: ImageView get() = findViewById<ImageView>(R.id.iv_task_arrow_up)!!
/**
 * Each read repeats the view-tree search, so reading in a loop searches each time. Reading before
 * setContentView throws at the !! on the result.
 */
val android.app.Activity.ll_task_daily_container: LinearLayout get() = findViewById<LinearLayout>(R.id.ll_task_daily_container)!!
val android.app.Activity.ll_task_newbie_container: LinearLayout get() = findViewById<LinearLayout>(R.id.ll_task_newbie_container)!!
/**
 * status_bar is typed as a plain View, so only View members are available without a cast.
 */
val android.app.Activity.status_bar: View get() = findViewById<View>(R.id.status_bar)!!
val android.app.Activity.scrollView: ScrollView get() = findViewById<ScrollView>(R.id.scrollView)!!
/**
 * Typed as TaskSignProgressView, so a view of another class under this id fails with a
 * ClassCastException when read.
 */
val android.app.Activity.taskSignProgressView: TaskSignProgressView get() = findViewById<TaskSignProgressView>(R.id.taskSignProgressView)!!
/**
 * The TextViews from here on are found the same way, each by its own lookup, so hiding one doesn't
 * affect finding another.
 */
val android.app.Activity.tv_ding_dang_sum: TextView get() = findViewById<TextView>(R.id.tv_ding_dang_sum)!!
val android.app.Activity.tv_finish_rate: TextView get() = findViewById<TextView>(R.id.tv_finish_rate)!!
val android.app.Activity.tv_lottery: TextView get() = findViewById<TextView>(R.id.tv_lottery)!!
val android.app.Activity.tv_record: TextView get() = findViewById<TextView>(R.id.tv_record)!!
val android.app.Activity.tv_shop: TextView get() = findViewById<TextView>(R.id.tv_shop)!!
val android.app.Activity.tv_sign_rule: TextView get() = findViewById<TextView>(R.id.tv_sign_rule)!!
val android.app.Activity.tv_task_daily: TextView get() = findViewById<TextView>(R.id.tv_task_daily)!!
val android.app.Activity.tv_task_new: TextView get() = findViewById<TextView>(R.id.tv_task_new)!!
