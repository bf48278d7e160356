/*
 * Shows the signed-in user's pro membership and auto-renew subscription, and lets them turn
 * auto-renew on or off. Creating the page fills in the user's name and avatar, then fetches the
 * membership record. Each fetch result becomes a status code that updateProView saves and draws,
 * along with the subscription details. Turning renewal on or off calls a server endpoint and
 * reloads the record when it succeeds. One error code instead starts a new order through the
 * WeChat pay SDK, whose result comes back as a BaseResp event that reloads the record again.
 */
package cn.sylatec.medicinehelper.user.biz.pro

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.activity.WebActivity
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.image.ImageLoader
import cn.sylatec.medicinehelper.common.model.ActivePro
import cn.sylatec.medicinehelper.common.model.PrepayOrder
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.network.exception.ApiException
import cn.sylatec.medicinehelper.common.network.model.ModelUtil
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DensityUtil
import cn.sylatec.medicinehelper.common.util.ProgressDialogUtils
import cn.sylatec.medicinehelper.common.util.TextHelper
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.user.R2
import cn.sylatec.sso.v2.UserSession
import cn.sylatec.sso.v2.activity.SSOLoginActivity

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.Subscribe

import java.util.Calendar
import java.util.Locale

/**
 * Keeps the latest membership record and derived status in fields so every reload and redraw works
 * from the same values.
 */
class AutoRenewActivity : BaseSwipeBackActivity() {

    //状态 0 - 未开通 1 - 已开通 2 - 已过期 -1 - 未登录
    private var renewStatus = 0

    /**
     * Shown as the expiry text for both the not-logged-in and not-opened statuses.
     */
    private val notOpenText = "您还未开通专业版"
    /**
     * Filled with year, month and day as strings, so parts are not zero-padded.
     */
    private val dateFormat = "%s.%s.%s"
    private val expiredText = "已到期"

    /**
     * Stays at its last value when a reload fails, so the auto-renew section still draws from the
     * previous record.
     */
    private var activePro: ActivePro? = null

    /**
     * The layout must be set before showUserInfo and the later view lookups, which all use
     * findViewById with a non-null assertion.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R2.Layout.activity_auto_renew)
        pageName = "manage_pro_renew"
        setupToolbar()

        showUserInfo()

        loadActivePro()
    }

    /**
     * Runs on create and again after a successful open or close and a successful payment, so the
     * page always redraws from server state.
     */
    private fun loadActivePro() {
        DrugService.getInstance().subscribeActivePro(object : ResultCallback<ActivePro>() {
            override fun onSuccess(pro: ActivePro) {
                setActivePro(pro)
            }

            override fun onError(e: Throwable) {
                // Resets to not opened first; only an invalid token changes it to -1, while an
                // unauthorized error leaves it at 0 and sends the user to log in again.
                renewStatus = 0
                if (e is ApiException) {
                    //是否登录超时
                    if (e.isUnauthorized) {
                        // Clears the stored session before opening the SSO login screen, so the
                        // old token is not reused.
                        logoutAndLogin()
                    } else if (e.isTokenInvalid) {
                        //未登录
                        renewStatus = -1
                    }
                }
                // Redraws even on failure so the saved status and header match the error case.
                updateProView()
            }
        })
    }

    private fun logoutAndLogin() {
        UserSession.getInstance(mContext).clear()
        SSOLoginActivity.start(mContext)
    }

    /**
     * A null record leaves renewStatus unchanged but still clears activePro and redraws.
     */
    private fun setActivePro(pro: ActivePro?) {
        activePro = pro
        activePro?.also {
            // An inactive record with an expiry date means membership existed and lapsed (2); with
            // no date it was never opened (0).
            renewStatus = if (it.isActive) {
                // 已开通
                1
            } else if (!it.isActive && !TextUtils.isEmpty(it.expireDate)) {
                //已经开通,但过期
                2
            } else if (!it.isActive && TextUtils.isEmpty(it.expireDate)) {
                //未开通
                0
            } else 0
        }

        updateProView()
    }

    /**
     * Has two parts: the header driven by renewStatus, then the subscription section driven by
     * userProInfoVO. If the record or userProInfoVO is null, the second part leaves the views as
     * they were.
     */
    private fun updateProView() {
        // Saves the status under the current SSO user id, so other screens can read it without
        // refetching.
        CommonApplication.MemberUtil.saveRenewStatus(CommonApplication.ssoUserId, renewStatus)

        // Any status outside -1 to 2 leaves the header untouched.
        when (renewStatus) {
            -1 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.GONE
                findViewById<TextView>(R2.Id.tv_expire_date)!!.text = notOpenText

            }
            0 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.GONE
                findViewById<TextView>(R2.Id.tv_expire_date)!!.text = notOpenText
            }
            1 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R2.Id.iv_pro)!!.setImageResource(R2.Drawable2.icon_vip)

                // If the active record has no expiry date, the expiry text keeps whatever it
                // showed before.
                activePro?.also {
                    it.expireDate?.also {
                        findViewById<TextView>(R2.Id.tv_expire_date)!!.text = formatExpireDate(it) + "到期"

                    }
                }
            }
            2 -> {
                findViewById<ImageView>(R2.Id.iv_pro)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R2.Id.iv_pro)!!.setImageResource(R2.Drawable2.grey_member)
                findViewById<TextView>(R2.Id.tv_expire_date)!!.text = expiredText
            }
        }

        // Click listeners are set again on every redraw, replacing the earlier ones, so they act
        // on the current record.
        activePro?.also {
            it.userProInfoVO?.also { proInfoVO ->
                if (proInfoVO.subscribe) {
                    findViewById<TextView>(R2.Id.tv_auto_renew)!!.text = "已开通"

                    findViewById<LinearLayout>(R2.Id.ll_pro_detail)!!.visibility = View.VISIBLE
                    findViewById<TextView>(R2.Id.tv_open_auto_renew)!!.visibility = View.GONE

                    activePro?.also { activePro ->
                        activePro.userProInfoVO?.also {
                            // For example, if nowPrice/100 gives 30 and originPrice/100 gives 50,
                            // the text is "￥30/月 ￥50".
                            val price = "￥" + (it.nowPrice / 100) + "/月 ￥" + (it.originPrice / 100)
                            val spanString = SpannableString(price)
                            spanString.run {
                                // Starts just after the only space, so only the original price
                                // "￥50" is struck through and greyed, not the current price.
                                setSpan(StrikethroughSpan(), price.indexOf(" ") + 1, price.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                setSpan(ForegroundColorSpan(Color.parseColor("#999999")), price.indexOf(" ") + 1, price.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            }

                            findViewById<TextView>(R2.Id.tv_price)!!.text = spanString
                            // For the "iap" subscribe type, the next charge date comes from
                            // subscribeExpiresDate; otherwise it comes from expiredTime.
                            findViewById<TextView>(R2.Id.tv_next_pay)!!.text = formatExpireDate(
                                    if (it.subscribeType == "iap") it.subscribeExpiresDate else it.expiredTime)
                            findViewById<TextView>(R2.Id.tv_pay_channel)!!.text = if (it.subscribeType == "iap") "苹果支付" else "微信支付"
                            findViewById<TextView>(R2.Id.tv_pay_desc)!!.text = it.nowPayDesc
                        }
                    }

                    // Closing needs confirmation. The positive button keeps renewal and only
                    // dismisses the dialog.
                    findViewById<TextView>(R2.Id.tv_cancel_auto)!!.setOnClickListener {
                        MaterialDialog.Builder(mContext)
                                .title("确定要关闭续费吗？")
                                .content(" 关闭自动续费您可能会错过：\n" +
                                        " 1. 权威的专业版会员每天仅需0.3元\n" +
                                        " 2. 数据优先更新\n" +
                                        " 3. 后续新增会员功能，免费使用")
                                .positiveText("保留续费")
                                .positiveColorRes(R2.Color2.colorAccent)
                                .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ -> dialog.dismiss() })
                                .negativeText("继续关闭")
                                .negativeColorRes(R2.Color2.color_666666)
                                .onNegative(MaterialDialog.SingleButtonCallback { dialog, _ ->
                                    dialog.dismiss()
                                    // Read again when the button is pressed, so it reflects the
                                    // record loaded at that moment.
                                    val payChannel = activePro?.userProInfoVO?.subscribeType
                                    // An "iap" subscription is not closed through changeAutoRenew.
                                    // The user is shown a help page instead.
                                    if (payChannel == "iap") {
                                        startActivity(WebActivity.intentForShare(this,
                                                getString(R2.String.ios_to_close_auto_renew_url),
                                                "常见问题",
                                                "iOS 如何关闭【苹果ID】开通的腾讯视频自动续费？"))
                                    } else {
                                        changeAutoRenew(false)
                                    }

                                    // Tracked for both channels, whether or not the close request
                                    // later succeeds.
                                    AnalyticsUtils.trackEvent(mContext, pageName, "cancel_autorenew")
                                })
                                .show()
                    }
                } else {
                    findViewById<TextView>(R2.Id.tv_auto_renew)!!.text = "未开通自动续费"
                    findViewById<LinearLayout>(R2.Id.ll_pro_detail)!!.visibility = View.GONE
                    findViewById<TextView>(R2.Id.tv_open_auto_renew)!!.visibility = View.VISIBLE
                    // Builds the rounded 22dp background in code, tinted with a fixed colour, each
                    // time this branch is drawn.
                    val background = GradientDrawable().apply {
                        setColor(Color.parseColor("#d0a87c"))
                        cornerRadius = DensityUtil.dpToPx(mContext, 22f).toFloat()
                    }
                    findViewById<TextView>(R2.Id.tv_open_auto_renew)!!.background = background
                    findViewById<TextView>(R2.Id.tv_open_auto_renew)!!.setOnClickListener {
                        changeAutoRenew(true)
                    }
                }
            }


        }
    }

    /**
     * Sends "open" or "close" as the URL argument to fetchJsonByUrl. The subscription is handed to
     * addDisposable.
     */
    private fun changeAutoRenew(open: Boolean) {
        val changeUrl = if (open) "open" else "close"
        addDisposable(DrugService.getInstance().fetchJsonByUrl(changeUrl)
                .subscribe(object : NextConsumer<JsonObject>() {
                    override fun accept(result: JsonObject) {
                        super.accept(result)
                        // A response that does not pass ModelUtil.success produces no toast, no
                        // reload and no result code.
                        if (ModelUtil.success(result)) {
                            loadActivePro()
                            val toastView = TextView(this@AutoRenewActivity)
                            toastView.text = if (open) "自动续费已开通成功" else "自动续费已取消成功"
                            toastView.setTextColor(ContextCompat.getColor(mContext, R2.Color2.white))
                            toastView.textSize = 14f
                            toastView.setBackgroundResource(R2.Drawable2.shape_pay_fail)
                            toastView.setPadding(
                                    DensityUtil.dpToPx(this@AutoRenewActivity, 14f),
                                    DensityUtil.dpToPx(this@AutoRenewActivity, 8f),
                                    DensityUtil.dpToPx(this@AutoRenewActivity, 14f),
                                    DensityUtil.dpToPx(this@AutoRenewActivity, 8f))
                            ToastUtil.showCustomToast(this@AutoRenewActivity, toastView)
                            // Tells the launching screen that the subscription state changed.
                            setResult(Activity.RESULT_OK)
                        }
                    }
                }, object : ErrorConsumer<Throwable>() {
                    override fun accept(e: Throwable) {
                        super.accept(e)
                        var errorMsg: String? = ""
                        if (e is ApiException) {
                            val errorCode = e.code
                            if (errorCode == "TD0101100005") {
                                //该错误码时重新发起下单
                                requestPrepayOrder()
                            }
                            errorMsg = e.message
                        }

                        // True when the message is null or empty. A non-API error keeps the
                        // initial empty string, so it falls back to the generic open or close
                        // failure text.
                        if (errorMsg?.isEmpty() != false) {
                            errorMsg = if (open) "开通失败" else "关闭失败"
                        }
                        ToastUtil.showToast(this@AutoRenewActivity, errorMsg)
                    }
                }))
    }

    /**
     * Shows a non-cancellable progress dialog until the order request answers, then hands the
     * order to sendWxPayRequest or reports the error.
     */
    private fun requestPrepayOrder() {
        val progressDialog = ProgressDialogUtils.showProgressDialog(this, getString(R2.String.buy_init_weixin_pay))
        progressDialog.setMessage(getString(R2.String.buy_init_weixin_pay))
        progressDialog.setCancelable(false)
        progressDialog.show()

        // Requests a "wx_app" order for the current record's order type.
        DrugService.getInstance().subscribePrepayOrder(activePro?.userProInfoVO?.orderType.toString(),
                "wx_app", "", object : ResultCallback<PrepayOrder>() {

            override fun onSuccess(order: PrepayOrder) {
                // Stops before touching the dialog or starting payment if the activity is already
                // finishing.
                if (isFinishing) {
                    return
                }

                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }

                sendWxPayRequest(order)
            }

            override fun onError(e: Throwable) {
                if (isFinishing) {
                    return
                }

                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }

                if (e is ApiException) {
                    if (e.isUnauthorized) {
                        logoutAndLogin()
                    } else {
                        ToastUtil.showErrorToast(mContext, e.message)
                    }
                } else {
                    ToastUtil.showErrorToast(mContext, "未获取到订单，请稍后重试")
                    showPayFailDialog()
                }
            }
        })
    }

    /**
     * A null order does nothing. Payment starts only if registerApp returns true; otherwise
     * nothing is sent and no message is shown.
     */
    private fun sendWxPayRequest(order: PrepayOrder?) {

        // Copies each signing field from the server order into the PayReq unchanged.
        order?.also { it ->
            val wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
            val registryApp = wxapi.registerApp("YOUR_WECHAT_APP_ID")
            if (registryApp) {
                val request = PayReq().apply {
                    appId = it.appId
                    partnerId = it.partnerId
                    prepayId = it.prepayId
                    nonceStr = it.nonceStr
                    timeStamp = it.timeStamp
                    packageValue = it.packageValue
                    sign = it.sign
                }
                wxapi.sendReq(request)
            }
        }
    }

    /**
     * Receives BaseResp events posted on EventBus, which carry the pay SDK's result.
     */
    @Subscribe
    fun onEvent(resp: BaseResp?) {
        resp?.run {
            // Only success, user cancel and general error are handled; any other code is ignored.
            // Success reloads the record and shows the renewal dialog.
            when (this.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    ToastUtil.showToast(this@AutoRenewActivity, R2.String.buy_success)
                    loadActivePro()
                    showRenewOpenedDialog()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    ToastUtil.showToast(this@AutoRenewActivity, R2.String.buy_cancel)
                }
                BaseResp.ErrCode.ERR_COMM -> {
                    showPayFailDialog()
                    ToastUtil.showToast(this@AutoRenewActivity, R2.String.buy_fail)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Shows the inflated pay-failure layout as a custom toast rather than a dialog.
     */
    private fun showPayFailDialog() {
        val failView = LayoutInflater.from(this).inflate(R2.Layout.layout_pay_fail, null)
        ToastUtil.showCustomToast(this, failView)
    }

    private fun showRenewOpenedDialog() {
        MaterialDialog.Builder(mContext)
                .title("自动续费已开通")
                .content("1. 权威专业内容，每天仅需 0.3元\n"
                        + "2. 数据优先更新\n"
                        + "3. 后续新增会员功能，免费使用\n"
                        + "4. 最新最全指南数据")
                .positiveText("立刻试一试")
                .buttonsGravity(GravityEnum.END)
                .positiveColor(ContextCompat.getColor(mContext, R2.Color2.colorAccent))
                .show()
    }

    /**
     * Parses with TextHelper.parseDate and reads the parts in the default calendar. The format
     * uses Locale.CHINA.
     */
    private fun formatExpireDate(dateStr: String): String {
        val date = TextHelper.parseDate(dateStr)
        val c = Calendar.getInstance()
        c.timeInMillis = date.time
        val year = c.get(Calendar.YEAR)
        // Calendar months start at 0, hence the +1. A year Y with MONTH 0 and day 7 gives "Y.1.7".
        val month = c.get(Calendar.MONTH) + 1
        val day = c.get(Calendar.DAY_OF_MONTH)

        return String.format(Locale.CHINA, dateFormat, year, month, day)
    }

    /**
     * Reads the user fields from CommonApplication, not from the fetched record.
     */
    private fun showUserInfo() {
        // Prefers the nickname, then the user id, then an empty string.
        findViewById<TextView>(R2.Id.tv_user_name)!!.text = when {
            !TextUtils.isEmpty(CommonApplication.ssoNickname) -> CommonApplication.ssoNickname
            !TextUtils.isEmpty(CommonApplication.ssoUserId) -> CommonApplication.ssoUserId
            else -> ""
        }

        ImageLoader.loadImage(mContext, CommonApplication.ssoAvatarUrl, findViewById<ImageView>(R2.Id.iv_avatar))
    }

    /**
     * The title is set on the custom view before initToolbar attaches it to the layout's toolbar.
     */
    private fun setupToolbar() {
        val view = DrugsToolbarView(mContext).apply {
            setTitle("自动续费管理")
        }
        val toolbar: Toolbar = findViewById<Toolbar>(R2.Id.toolbar)!!
        initToolbar(toolbar, view)
    }
}
