/*
 * Shows the professional-edition subscription screen: a header with the user's name, avatar and
 * subscription status, a swipeable list of privileges that open help pages, and a payment area
 * hosted by ProPayFragment. The fragment drives the header through its listener. When it reports
 * an ActivePro, the activity reads proState from the user store, keeps the ActivePro and redraws
 * the status and auto-renew link; when it reports prices, the price labels are updated. The pay
 * button and the auto-renew result both call into the same fragment instance, so initView must run
 * before either is used. On finish, an active state is reported to the caller as RESULT_OK.
 */
package cn.sylatec.medicinehelper.user.biz.pro

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.activity.WebActivity
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.image.ImageLoader
import cn.sylatec.medicinehelper.common.model.ActivePro
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.FragmentUtils
import cn.sylatec.medicinehelper.common.util.TextHelper
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.user.R2
import cn.sylatec.medicinehelper.user.biz.ProRelatedQAActivity
import cn.sylatec.medicinehelper.user.widgets.PrivilegeViewPager
import java.util.Calendar
import java.util.Locale

@Route(path = "/user/proEdition")
class NewProEditionActivity : BaseSwipeBackActivity(), PrivilegeViewPager.PrivilegeClickListener {

    /**
     * Created in initView and shared by the pay button, the auto-renew result handler and the
     * fragment listener; it is null until then, which the safe calls tolerate.
     */
    private var purchaseFragment: ProPayFragment? = null
    // -1 / 0: not subscribed, 1: active, 2: expired
    private var proState = 0
    /**
     * Last value reported by the fragment and read by refreshProView and formatExpireDate; while
     * it is null the expiry text is empty and the auto-renew link is hidden.
     */
    private var activePro: ActivePro? = null
    private val notSubscribedText = "您还未开通专业版"
    private val expireDateFormat = "%s.%s.%s 到期"
    private val expiredText = "已到期"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before setupToolbar and initView, since both look views up with
        // findViewById and force them non-null.
        super.onCreate(savedInstanceState)
        setContentView(R2.Layout.activity_new_pro_edition)
        // Set before any click handler can fire; the handlers pass it to analytics as the page
        // name.
        pageName = "subscribe_pro"
        setupToolbar()
        initView()
    }

    override fun finish() {
        // Only the active state (1) yields RESULT_OK; other states leave the result as set before,
        // by default canceled.
        if (proState == 1) {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }

    /**
     * Called only from onActiveProChanged, so the header keeps the layout's defaults until the
     * fragment first reports.
     */
    private fun refreshProView() {
        // -1 and 0 are drawn the same way; any other value leaves the three header views
        // unchanged, while the auto-renew link below is still updated.
        when (proState) {
            -1 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.GONE
                findViewById<ImageView>(R2.Id.iv_expired)!!.visibility = View.GONE
                findViewById<TextView>(R2.Id.tv_expire_date)!!.setText(notSubscribedText)
            }
            0 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.GONE
                findViewById<ImageView>(R2.Id.iv_expired)!!.visibility = View.GONE
                findViewById<TextView>(R2.Id.tv_expire_date)!!.setText(notSubscribedText)
            }
            1 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.VISIBLE
                // Active and expired states share iv_pro but swap its drawable, so the image must
                // be set in both branches.
                findViewById<ImageView>(R2.Id.iv_pro)!!.setImageResource(R2.Drawable2.icon_vip)
                findViewById<ImageView>(R2.Id.iv_expired)!!.visibility = View.GONE
                findViewById<TextView>(R2.Id.tv_expire_date)!!.setText(formatExpireDate())
            }
            2 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R2.Id.iv_pro)!!.setImageResource(R2.Drawable2.grey_member)
                findViewById<ImageView>(R2.Id.iv_expired)!!.visibility = View.VISIBLE
                findViewById<TextView>(R2.Id.tv_expire_date)!!.setText(expiredText)
            }
        }
        // A null ActivePro or info object makes both checks false, so the link is hidden; either
        // flag being true is enough to show it.
        if ((activePro?.userProInfoVO?.androidWithhold == true) || (activePro?.userProInfoVO?.subscribe == true)) {
            findViewById<TextView>(R2.Id.tv_auto_renew)!!.apply {
                setText("管理自动续费 >")
                visibility = View.VISIBLE
                // 管理自动续费

                setOnClickListener {
                    // Request code 1 is matched in onActivityResult to refresh the fragment's
                    // auto-renew state.
                    startActivityForResult(Intent(this@NewProEditionActivity, AutoRenewActivity::class.java), 1)
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_manage_autorenew")
                }
            }
        } else {
            findViewById<TextView>(R2.Id.tv_auto_renew)!!.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 1 triggers a refresh; any other code or result is passed to
        // the base class and otherwise ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (purchaseFragment != null) {
                purchaseFragment?.refreshAutoRenew()
            }
        }
    }

    /**
     * Parses expireDate with TextHelper.parseDate and splits it through a Calendar in the device's
     * default time zone.
     */
    private fun formatExpireDate(): String {
        activePro?.expireDate?.let {
            val date = TextHelper.parseDate(it)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = date.time
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so a raw value of 0 becomes 1; %s prints the numbers
            // unpadded, so month 3 and day 5 appear as .3.5 rather than .03.05.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            return String.format(Locale.CHINA, expireDateFormat, year, month, day)
        }
        // Reached when activePro or its expireDate is null.
        return ""
    }

    private fun initView() {
        purchaseFragment = ProPayFragment.newInstance("")
        purchaseFragment?.setListener(object : ProPayFragment.ProPayListener {
            override fun onActiveProChanged(activePro: ActivePro) {
                // proState comes from the user store for the current user, not from the ActivePro
                // passed in; the field is stored before the redraw because refreshProView reads
                // it.
                proState = CommonApplication.userStore.getProState(CommonApplication.ssoUserId)
                this@NewProEditionActivity.activePro = activePro
                refreshProView()
            }

            override fun onPriceChanged(finalPrice: Int, originPrice: Int) {
                // Both prices are Int values shown with the currency sign prefixed and no decimal
                // formatting; the discount label shows originPrice.
                findViewById<TextView>(R2.Id.tv_final_price)!!.text =
                        String.format("￥" + finalPrice.toString())
                findViewById<TextView>(R2.Id.tv_discount_price)!!.text =
                        String.format("已优惠￥$originPrice")
            }

            override fun onPaySuccess() {
            }
        })
        FragmentUtils.addFragmentWithAnimation(supportFragmentManager, R2.Id.framelayout, purchaseFragment,
                ProPayFragment::class.java.name, false, false)

        // Falls back from nickname to user ID to an empty string; TextUtils.isEmpty treats null
        // and empty alike.
        findViewById<TextView>(R2.Id.tv_user_name)!!.text =
                if (!TextUtils.isEmpty(CommonApplication.ssoNickname)) {
                    CommonApplication.ssoNickname
                } else if (!TextUtils.isEmpty(CommonApplication.ssoUserId)) {
                    CommonApplication.ssoUserId
                } else {
                    ""
                }
        val avatarUrl = CommonApplication.ssoAvatarUrl
        ImageLoader.display(mContext, CommonApplication.ssoAvatarUrl, findViewById<ImageView>(R2.Id.iv_avatar))

        initPrivilegeViewPager()
        // Payment itself is run by the fragment; the button does nothing if the fragment was never
        // created.
        findViewById<TextView>(R2.Id.tv_confirm_pay)!!.setOnClickListener {
            if (purchaseFragment != null) {
                purchaseFragment?.pay()
            }
        }

        findViewById<TextView>(R2.Id.tv_membership_server)!!.setOnClickListener {
            startActivity(WebActivity.intentForPage(this,
                    "常见问题",
                    getString(R2.String.membership_server_url),
                    6))
        }

        findViewById<TextView>(R2.Id.tv_auto_renew_server)!!.setOnClickListener {
            startActivity(WebActivity.intentForPage(this,
                    "常见问题",
                    getString(R2.String.auto_renew_server_url),
                    6))
        }

        findViewById<RelativeLayout>(R2.Id.pro_question)!!.setOnClickListener {
            AnalyticsUtils.trackEvent(mContext, pageName, "open_related_qa")
            startActivity(ProRelatedQAActivity.createIntent(mContext))
        }
    }

    private fun initPrivilegeViewPager() {
        // The activity itself receives privilege taps through onPrivilegeClick.
        findViewById<PrivilegeViewPager>(R2.Id.vp_privilege)!!.setPrivilegeClickListener(this)
    }

    private fun setupToolbar() {
        val drugsToolbarView = DrugsToolbarView(mContext)
        drugsToolbarView.setTitle(getString(R2.String.pro_manage))
        initToolbar(findViewById<View>(R2.Id.toolbar) as Toolbar, drugsToolbarView)
    }

    /**
     * Maps each of the nine privilege views to a label and help page. Any other or null view gets
     * an empty label and URL, and the event is still logged and the page still started.
     */
    override fun onPrivilegeClick(view: View?) {
        val url: String
        val label: String
        when(view?.id) {
            R2.Id.tv_privilege_1 -> {
                label = "妊娠哺乳安全"
                url = "http://pro.example/html/privilege/privilege_pregnant_android.html"
            }
            R2.Id.tv_privilege_2 -> {
                label = "临床路径查阅"
                url = "http://pro.example/html/privilege/privilege_path_android.html"
            }
            R2.Id.tv_privilege_3 -> {
                label = "医学计算"
                url = "http://pro.example/html/privilege/privilege_calculate_android.html"
            }
            R2.Id.tv_privilege_4 -> {
                label = "用药相关指南"
                url = "http://pro.example/html/privilege/privilege_guide_android.html"
            }
            R2.Id.tv_privilege_5 -> {
                label = "专业会员标识"
                url = "http://pro.example/html/privilege/privilege_member_android.html"
            }
            R2.Id.tv_privilege_6 -> {
                label = "感染用药"
                url = "http://pro.example/html/privilege/privilege_medication_android.html"
            }
            R2.Id.tv_privilege_7 -> {
                label = "医学检验"
                url = "http://pro.example/html/privilege/privilege_exam_android.html"
            }
            R2.Id.tv_privilege_8 -> {
                label = "提升收藏上限"
                url = "http://pro.example/html/privilege/privilege_favorite_android.html"
            }
            R2.Id.tv_privilege_9 -> {
                label = "支持多台设备"
                url = "http://pro.example/html/privilege/privilege_device_android.html"
            }
            else -> {
                label = ""
                url = ""
            }
        }
        // The label goes in as the event's detail field; the other slots are empty strings or
        // null.
        AnalyticsUtils.trackEventFull(mContext, pageName, "click_pro_priority",
                "", "",
                label, null)
        startActivity(WebActivity.intentForPage(this,
                label,
                url,
                6))
    }

    companion object
}
