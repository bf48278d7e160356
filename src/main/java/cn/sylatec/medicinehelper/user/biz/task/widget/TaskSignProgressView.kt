/*
 * Draws a seven-day sign-in strip from a list of SignDay entries. For each day it sets a reward
 * label, picks an enabled or disabled icon and text colour by status, and colours the connector
 * line leading into that day. A flag carried through the loop decides each connector, so the
 * entries must be handled in list order. Views are found by id through findCachedView, which keeps
 * findViewById results in a lazily created map reused across calls. The layout is inflated once at
 * construction, and later calls repaint the same views.
 */
package cn.sylatec.medicinehelper.user.biz.task.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.content.ContextCompat
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean
import cn.sylatec.medicinehelper.user.R

/**
 * The JvmOverloads constructor lets the view be created from code or from XML, with attrs and
 * defStyleAttr passed straight to FrameLayout.
 */
class TaskSignProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Keeps the constructor context for the string and colour lookups done in setTaskSignProgress.
     */
    private val context: Context = context
    /**
     * Created on the first findCachedView call and kept for the life of the view; it maps a view
     * id to the view found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Passing this as the root attaches the inflated children to this FrameLayout, so findViewById
     * on this view can reach every id used below.
     */
    init {
        FrameLayout.inflate(context, R.layout.layout_task_sign_progress, this)
    }


    /**
     * Index i of the list drives slot d(i+1), so days 0 to 6 fill d1 to d7. Entries after index 6
     * match no branch and are ignored. An empty list changes nothing, and slots with no entry keep
     * whatever they showed before. The casts and !! calls expect every id to exist in the inflated
     * layout, and a missing one throws.
     */
    fun setTaskSignProgress(signDayList: ArrayList<SignBean.SignDay>) {
        val size = signDayList.size
        // whether the previous day is signed; a connecting line is highlighted only after a signed day
        var prevDone = true
        // The order matters: each connector reads prevDone as left by the day before it.
        for (i in 0 until size) {
            val day = signDayList[i]
            when (i) {
                // The first day has no incoming connector. It only sets its icon and label and
                // seeds prevDone from its own status, which replaces the initial true.
                0 -> {
                    (findCachedView(R.id.tv_ding_dang_d1) as TextView).text = context.getString(
                        R.string.add_dd, day.dingDangValue)
                    // A status of 2 is the only value treated as done. Any other status, including
                    // unknown codes, takes the disabled branch.
                    if (day.status == 2) {
                        (findCachedView(R.id.iv_d1) as ImageView).setImageResource(R.drawable.dingdang_able)
                        (findCachedView(R.id.tv_ding_dang_d1) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        prevDone = true
                    } else {
                        (findCachedView(R.id.iv_d1) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        (findCachedView(R.id.tv_ding_dang_d1) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        prevDone = false
                    }
                }
                // Day 2 sets up the pattern repeated for days 4 to 6. The label always shows the
                // reward value, and the incoming line takes the highlight colour only when both
                // this day and the previous one are done.
                1 -> {
                    (findCachedView(R.id.tv_ding_dang_d2) as TextView).text = context.getString(
                        R.string.add_dd, day.dingDangValue)
                    if (day.status == 2) {
                        (findCachedView(R.id.iv_d2) as ImageView).setImageResource(R.drawable.dingdang_able)
                        (findCachedView(R.id.tv_ding_dang_d2) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        // Example with statuses 2, 2, 1, 2, 2. Day 2 is done after a done day, so
                        // line_1_2 is highlighted. Day 3 is not done, so line_2_3 is grey and
                        // prevDone turns false. Day 4 is done but follows a gap, so line_3_4 stays
                        // grey. Day 5 then highlights line_4_5.
                        if (prevDone) {
                            findCachedView(R.id.line_1_2)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_fccf3d))
                            prevDone = true
                        } else {
                            findCachedView(R.id.line_1_2)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_ebebeb))
                            // The line stays grey, but prevDone still becomes true because this
                            // day is done. The next connector therefore depends only on this day
                            // and the one after it.
                            prevDone = true
                        }
                    } else {
                        (findCachedView(R.id.iv_d2) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        (findCachedView(R.id.tv_ding_dang_d2) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        // An undone day always greys its incoming line, whatever the previous day
                        // was, and breaks the chain for the next connector.
                        findCachedView(R.id.line_1_2)!!.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.color_ebebeb))
                        prevDone = false
                    }
                }
                // Day 3 can be a coupon day.
                2 -> {
                    // When type is 1, a tag image replaces the text label. Otherwise the text is
                    // shown and the tag hidden. Both visibilities are set in each branch, so the
                    // slot stays right when the same view is repainted with different data.
                    if (day.type == 1) {
                        (findCachedView(R.id.iv_tip_d3) as ImageView).setImageResource(R.drawable.coupon_tag)
                        (findCachedView(R.id.tv_ding_dang_d3) as TextView).visibility = View.GONE
                        (findCachedView(R.id.iv_tip_d3) as ImageView).visibility = View.VISIBLE
                    } else {
                        (findCachedView(R.id.tv_ding_dang_d3) as TextView).text = context.getString(
                            R.string.add_dd, day.dingDangValue)
                        (findCachedView(R.id.iv_tip_d3) as ImageView).visibility = View.GONE
                        (findCachedView(R.id.tv_ding_dang_d3) as TextView).visibility = View.VISIBLE
                    }
                    // Here the icon depends on type as well as status, so there are four possible
                    // images: a coupon or reward icon, each enabled or disabled. The text colour
                    // is still set even when the label is hidden.
                    if (day.status == 2) {
                        if (day.type == 1) {
                            (findCachedView(R.id.iv_d3) as ImageView).setImageResource(R.drawable.coupon_able)
                        } else {
                            (findCachedView(R.id.iv_d3) as ImageView).setImageResource(R.drawable.dingdang_able)
                        }
                        (findCachedView(R.id.tv_ding_dang_d3) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        if (prevDone) {
                            findCachedView(R.id.line_2_3)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_fccf3d))
                            prevDone = true
                        } else {
                            findCachedView(R.id.line_2_3)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_ebebeb))
                            prevDone = true
                        }
                    } else {
                        // The undone branch mirrors the done one: it picks the disabled coupon or
                        // reward icon and resets line_2_3 to grey.
                        if (day.type == 1) {
                            (findCachedView(R.id.iv_d3) as ImageView).setImageResource(R.drawable.coupon_disable)
                        } else {
                            (findCachedView(R.id.iv_d3) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        }
                        (findCachedView(R.id.tv_ding_dang_d3) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        findCachedView(R.id.line_2_3)!!.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.color_ebebeb))
                        prevDone = false
                    }
                }
                // Day 4 follows the day 2 pattern, using slot d4 and connector line_3_4.
                3 -> {
                    (findCachedView(R.id.tv_ding_dang_d4) as TextView).text = context.getString(
                        R.string.add_dd, day.dingDangValue)
                    if (day.status == 2) {
                        (findCachedView(R.id.iv_d4) as ImageView).setImageResource(R.drawable.dingdang_able)
                        (findCachedView(R.id.tv_ding_dang_d4) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        if (prevDone) {
                            findCachedView(R.id.line_3_4)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_fccf3d))
                            prevDone = true
                        } else {
                            findCachedView(R.id.line_3_4)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_ebebeb))
                            prevDone = true
                        }
                    } else {
                        (findCachedView(R.id.iv_d4) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        (findCachedView(R.id.tv_ding_dang_d4) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        findCachedView(R.id.line_3_4)!!.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.color_ebebeb))
                        prevDone = false
                    }
                }
                // Day 5 follows the same pattern, using slot d5 and connector line_4_5.
                4 -> {
                    (findCachedView(R.id.tv_ding_dang_d5) as TextView).text = context.getString(
                        R.string.add_dd, day.dingDangValue)
                    if (day.status == 2) {
                        (findCachedView(R.id.iv_d5) as ImageView).setImageResource(R.drawable.dingdang_able)
                        (findCachedView(R.id.tv_ding_dang_d5) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        if (prevDone) {
                            findCachedView(R.id.line_4_5)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_fccf3d))
                            prevDone = true
                        } else {
                            findCachedView(R.id.line_4_5)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_ebebeb))
                            prevDone = true
                        }
                    } else {
                        (findCachedView(R.id.iv_d5) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        (findCachedView(R.id.tv_ding_dang_d5) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        findCachedView(R.id.line_4_5)!!.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.color_ebebeb))
                        prevDone = false
                    }
                }
                // Day 6 follows the same pattern, using slot d6 and connector line_5_6.
                5 -> {
                    (findCachedView(R.id.tv_ding_dang_d6) as TextView).text = context.getString(
                        R.string.add_dd, day.dingDangValue)
                    if (day.status == 2) {
                        (findCachedView(R.id.iv_d6) as ImageView).setImageResource(R.drawable.dingdang_able)
                        (findCachedView(R.id.tv_ding_dang_d6) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        if (prevDone) {
                            findCachedView(R.id.line_5_6)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_fccf3d))
                            prevDone = true
                        } else {
                            findCachedView(R.id.line_5_6)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_ebebeb))
                            prevDone = true
                        }
                    } else {
                        (findCachedView(R.id.iv_d6) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        (findCachedView(R.id.tv_ding_dang_d6) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        findCachedView(R.id.line_5_6)!!.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.color_ebebeb))
                        prevDone = false
                    }
                }
                // The last day works like day 3, but its special variant is type 2 with the vip
                // tag and icons instead of the coupon ones.
                6 -> {
                    // A type 1 entry on this day gets no special treatment and shows the plain
                    // reward label.
                    if (day.type == 2) {
                        (findCachedView(R.id.iv_tip_d7) as ImageView).setImageResource(R.drawable.taskvip_tag)
                        (findCachedView(R.id.tv_ding_dang_d7) as TextView).visibility = View.GONE
                        (findCachedView(R.id.iv_tip_d7) as ImageView).visibility = View.VISIBLE
                    } else {
                        (findCachedView(R.id.tv_ding_dang_d7) as TextView).text = context.getString(
                            R.string.add_dd, day.dingDangValue)
                        (findCachedView(R.id.iv_tip_d7) as ImageView).visibility = View.GONE
                        (findCachedView(R.id.tv_ding_dang_d7) as TextView).visibility = View.VISIBLE
                    }
                    if (day.status == 2) {
                        if (day.type == 2) {
                            (findCachedView(R.id.iv_d7) as ImageView).setImageResource(R.drawable.taskvip_able)
                        } else {
                            (findCachedView(R.id.iv_d7) as ImageView).setImageResource(R.drawable.dingdang_able)
                        }
                        (findCachedView(R.id.tv_ding_dang_d7) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_fc993d))
                        // No later connector exists, so prevDone is not updated after this day.
                        if (prevDone) {
                            findCachedView(R.id.line_6_7)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_fccf3d))
                        } else {
                            findCachedView(R.id.line_6_7)!!.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.color_ebebeb))
                        }
                    } else {
                        if (day.type == 2) {
                            (findCachedView(R.id.iv_d7) as ImageView).setImageResource(R.drawable.taskvip_disable)
                        } else {
                            (findCachedView(R.id.iv_d7) as ImageView).setImageResource(R.drawable.dingdang_disable)
                        }
                        (findCachedView(R.id.tv_ding_dang_d7) as TextView).setTextColor(
                            ContextCompat.getColor(context, R.color.color_999999))
                        // An undone last day greys line_6_7 whatever the state of day 6.
                        findCachedView(R.id.line_6_7)!!.setBackgroundColor(
                            ContextCompat.getColor(context, R.color.color_ebebeb))
                    }
                }
            }
        }
    }

    /**
     * Works as a memoised findViewById, so the many repeated lookups in setTaskSignProgress only
     * walk the view tree once per id.
     */
    fun findCachedView(id: Int): View? {
        // The map is created here, not when the field is declared, so it exists only after the
        // first lookup.
        if (this.viewCache == null) {
            this.viewCache = HashMap()
        }
        var view = this.viewCache!![id]
        // A null entry counts as a miss. An id that was not found is stored as null and looked up
        // again on the next call.
        if (view == null) {
            // This searches the view itself and its inflated children, so it finds only ids that
            // belong to this layout.
            view = this.findViewById(id)
            this.viewCache!![id] = view
        }
        return view
    }
}
