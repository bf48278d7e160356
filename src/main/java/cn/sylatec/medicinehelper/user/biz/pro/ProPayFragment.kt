/*
 * Drives a purchase screen for a pro membership. It loads the user's membership status from
 * DrugService, then the three price options, and lets the user pick a price, a payment channel and
 * optional auto-renewal. pay() asks the server for a prepaid order on the chosen channel and hands
 * it to the WeChat SDK or to Alipay. WeChat results come back as BaseResp events on EventBus, and
 * Alipay results through a PayCallback; after a payment succeeds, the status is reloaded to
 * confirm it. applyActivePro writes the shared fields activeState, activePro and subscribed, which
 * pay() and the result dialogs read, and ProPayListener keeps the host informed.
 */
package cn.sylatec.medicinehelper.user.biz.pro

import android.annotation.SuppressLint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.PopupWindow
import cn.sylatec.library.pay.Alipay
import cn.sylatec.library.pay.PayCallback
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.event.RefreshEvent
import cn.sylatec.medicinehelper.common.model.ActivePro
import cn.sylatec.medicinehelper.common.model.PrepayOrder
import cn.sylatec.medicinehelper.common.model.ProOrderType
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.network.exception.ApiException
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DensityUtil
import cn.sylatec.medicinehelper.common.util.DialogUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.util.ProgressDialogUtils
import cn.sylatec.medicinehelper.common.util.SharedPrefsUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.user.R
import cn.sylatec.medicinehelper.user.widgets.ProPriceView
import cn.sylatec.sso.v2.UserSession
import cn.sylatec.sso.v2.activity.SSOLoginActivity
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.fragment_pro_pay.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ProPayFragment : BaseFragment() {

    /**
     * Set to the clicked option's ProOrderType by the price views' click handler.
     */
    private var selectedOrderType: ProOrderType? = null
    /**
     * Membership status code. applyActivePro sets 1 when active, 2 when inactive with an expire
     * date and 0 when inactive without one. onError sets -1 on an invalid token, and pay() refuses
     * to proceed on -1.
     */
    private var activeState = 0
    private var activePro: ActivePro? = null
    /**
     * Comes from the server's userProInfoVO.subscribe flag, not from the auto-renew checkbox.
     */
    private var subscribed = false

    /**
     * Supplied through newInstance. It is sent as the entrance argument of every prepay order
     * request.
     */
    private var entrance = ""

    override fun onStart() {
        super.onStart()
        // onEvent only receives WeChat payment results between onStart and onStop, while the
        // fragment is registered on the default bus.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            entrance = arguments!!.getString("entrance") ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pro_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        // Only the status is loaded here. Price options are fetched from onSuccess once the status
        // arrives, so a failed status request leaves the prices hidden.
        loadActiveInfo(false, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun refreshAutoRenew() {
        // performClick toggles the checkbox, which fires its change listener and so reprices the
        // options and switches payment methods. The status is then reloaded without refetching
        // prices.
        cb_auto_renew.performClick()
        loadActiveInfo(false, false)
    }

    /** ↓ Listeners **/

    private fun initListeners() {
        bindPayListeners()
        iv_auto_info.setOnClickListener {
            showAutoRenewDialog()
        }
    }

    private fun bindPayListeners() {
        // One listener serves both payment buttons and tells them apart by view id, so each keeps
        // its own icon and only the check mark changes.
        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val id = buttonView.id
            if (id == R.id.rb_wechat) {
                setPayMethodDrawables(buttonView, R.drawable.wechat, isChecked)
            } else if (id == R.id.rb_alipay) {
                setPayMethodDrawables(buttonView, R.drawable.alipay, isChecked)
            }
        }
        rb_wechat.setOnCheckedChangeListener(checkedChangeListener)
        rb_alipay.setOnCheckedChangeListener(checkedChangeListener)
        // Auto-renewal only offers WeChat. Checking the box hides Alipay and its divider and
        // forces WeChat on, while unchecking shows both again without changing which one is
        // checked.
        cb_auto_renew.setOnCheckedChangeListener { _, isChecked ->
            setPriceSubscribe(isChecked)
            notifySelectedPrice()
            if (isChecked) {
                rb_wechat.visibility = View.VISIBLE
                rb_alipay.visibility = View.GONE
                divider.visibility = View.GONE
                rb_wechat.isChecked = true
            } else {
                rb_wechat.visibility = View.VISIBLE
                rb_alipay.visibility = View.VISIBLE
                divider.visibility = View.VISIBLE
            }
        }
    }

    private fun setPayMethodDrawables(buttonView: CompoundButton, icon: Int, isChecked: Boolean) {
        if (isChecked) {
            buttonView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, icon), null,
                    ContextCompat.getDrawable(mContext, R.drawable.check_icon05), null)
        } else {
            buttonView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, icon), null,
                    ContextCompat.getDrawable(mContext, R.drawable.uncheck), null)
        }
    }

    private fun loadPriceOptions() {
        DrugService.getInstance().subscribeProOrderTypes(object : ResultCallback<List<ProOrderType>>() {
            override fun onSuccess(proOrderTypes: List<ProOrderType>?) {
                if (isActivityGone() || proOrderTypes == null) return
                // Sorts by origin.time in descending order. For times 3, 12 and 6, the order
                // becomes 12, 6, 3, and the 12 option goes to price_one. Indexes 0 to 2 are read,
                // so three entries are expected.
                val sortedTypes = proOrderTypes.sortedWith(Comparator { o1, o2 -> o2.origin.time - o1.origin.time })
                bindPriceView(price_one, sortedTypes[0])
                bindPriceView(price_two, sortedTypes[1])
                bindPriceView(price_three, sortedTypes[2])
                // Selects the first option by default, which also sets the auto-renew text and
                // reports its price.
                price_one.performClick()
            }

            override public fun onError(e: Throwable?) {
                ToastUtil.showToast(activity, "获取订单信息失败 请稍后再试")
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun bindPriceView(view: ProPriceView, orderType: ProOrderType) {
        view.visibility = View.VISIBLE
        view.setPrice(orderType)
        view.setOnClickListener {
            selectedOrderType = orderType
            // Clears all three views before checking the clicked one, so at most one option is
            // checked at a time.
            resetPriceChecks()
            view.setCheckState(true)
            // The auto-renew label repeats the selected option's subscription length in months.
            cb_auto_renew.text = String.format("到期后自动续费 %s 个月，可随时取消",
                    view.getSubscribeTime())
            notifyPriceSelected(view)
        }
    }

    private fun setPriceSubscribe(isSubscribe: Boolean) {
        price_one.setSubscribe(isSubscribe)
        price_two.setSubscribe(isSubscribe)
        price_three.setSubscribe(isSubscribe)
    }

    /**
     * Checks the views in order and reports only the first checked one. If none is checked,
     * nothing is sent.
     */
    private fun notifySelectedPrice() {
        if (price_one.isChecked) {
            notifyPriceSelected(price_one)
        } else if (price_two.isChecked) {
            notifyPriceSelected(price_two)
        } else if (price_three.isChecked) {
            notifyPriceSelected(price_three)
        }
    }

    private fun notifyPriceSelected(view: ProPriceView) {
        if (listener != null) {
            // The listener takes Int, so this is integer division and the remainder is dropped:
            // 2990 becomes 29.
            listener!!.onPriceChanged(view.getFinalPrice() / 100, view.getDiscountPrice() / 100)
        }
    }

    private fun resetPriceChecks() {
        price_one.setCheckState(false)
        price_two.setCheckState(false)
        price_three.setCheckState(false)
    }

    /** ↓ Active **/

    private fun isActivityGone(): Boolean {
        return activity == null || activity!!.isFinishing
    }

    private fun loadActiveInfo(isWaitOrder: Boolean, isLoadPrice: Boolean) {
        if (isWaitOrder) {
            // Shows a blocking verification popup, then pauses the calling thread for 2000 ms
            // before the query is made. If the sleep is interrupted, the exception is swallowed
            // and the query still runs.
            showVerifyPopup(true)
            try {
                Thread.sleep(2000)
            } catch (e: Exception) {
                // nothing to do here
            }
        }
        DrugService.getInstance().subscribeActivePro(object : ResultCallback<ActivePro>() {
            override fun onStart() {
                super.onStart()
                // This runs when the request starts, before applyActivePro, so it records the
                // activeState and activePro left by the previous load.
                confirmActivePro()
            }

            override fun onSuccess(activePro: ActivePro?) {
                if (isActivityGone()) return
                applyActivePro(activePro)
                if (isWaitOrder) {
                    showVerifyPopup(false)
                    // After a payment, only an active status counts as confirmed. In that case the
                    // result dialog is shown and a RefreshEvent(true) is posted; any other state
                    // shows the failure toast.
                    if (activeState == 1) {
                        showSubscribeResultDialog()
                        EventBus.getDefault().post(RefreshEvent(true))
                    } else {
                        showPayFailDialog()
                    }
                }
                if (isLoadPrice) {
                    loadPriceOptions()
                }
            }

            override fun onError(e: Throwable?) {
                if (isActivityGone()) return
                // The state is reset to 0 first, so a failed request never leaves an old 1 or 2
                // behind. An invalid token then marks it -1, and an unauthorized error sends the
                // user to login.
                activeState = 0
                if (e is ApiException) {
                    if (e.isUnauthorized) launchLogin()
                    else if (e.isTokenInvalid) activeState = -1
                }
                if (isWaitOrder) {
                    showVerifyPopup(false)
                }
            }
        })
    }

    private fun applyActivePro(activePro: ActivePro?) {
        this.activePro = activePro
        // A null activePro leaves activeState unchanged, while subscribed becomes false below.
        activePro?.let {
            if (it.isActive) {
                activeState = 1
            } else if (!it.isActive && !TextUtils.isEmpty(it.expireDate)) {
                activeState = 2
            } else if (!it.isActive && TextUtils.isEmpty(it.expireDate)) {
                activeState = 0
            }
        }
        subscribed = if (activePro != null) (activePro.userProInfoVO?.subscribe ?: false) else false
        // An existing subscription hides the auto-renew row, turns subscription pricing off on all
        // three options and offers both payment methods again.
        if (subscribed) {
            setPriceSubscribe(false)
            rb_wechat.visibility = View.VISIBLE
            rb_alipay.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            ll_auto_renew.visibility = View.GONE
        } else {
            ll_auto_renew.visibility = View.VISIBLE
            val shouldShowTip = SharedPrefsUtils.getSharedData(activity,
                    "show_auto_renew_tip", true) as Boolean
            // The guide appears once per install of this preference. The flag is written false
            // before the popup is shown.
            if (shouldShowTip) {
                SharedPrefsUtils.putSharedData(mContext, "show_auto_renew_tip", false)
                val rootView = LayoutInflater.from(mContext)
                        .inflate(R.layout.popup_guide_auto_renew, null)
                val popupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true)
                popupWindow.isFocusable = false
                popupWindow.isOutsideTouchable = true
                // A background drawable is set so that, with isOutsideTouchable, a tap outside
                // dismisses the guide.
                popupWindow.setBackgroundDrawable(BitmapDrawable())
                val xOff = 0
                // A negative y offset of 70 dp lifts the popup from below the checkbox to overlap
                // the area above it.
                val yOff = DensityUtil.dp2px(mContext, 70f) * -1
                popupWindow.showAsDropDown(cb_auto_renew, xOff, yOff)
            }
        }
    }

    private fun confirmActivePro() {
        // Stores the state in CommonApplication.MemberUtil under ACTIVE_STATE_KEY, where pay()
        // reads it back.
        CommonApplication.MemberUtil.setActiveState(CommonApplication.ACTIVE_STATE_KEY, activeState)
        if (listener != null && activePro != null) {
            // The host is told only when a status object exists.
            listener!!.onActiveProChanged(activePro!!)
        }
    }

    private var verifyPopup: PopupWindow? = null
    /**
     * The popup is built lazily once and reused on later calls. It is focusable and not
     * dismissible from outside, so it stays until showVerifyPopup(false) is called.
     */
    private fun showVerifyPopup(isShow: Boolean) {
        if (activity == null) return
        if (isShow) {
            if (verifyPopup == null) {
                val contentView = LayoutInflater.from(activity)
                        .inflate(R.layout.popup_verify_pro, null)
                verifyPopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true)
                verifyPopup?.isFocusable = true
                verifyPopup?.isOutsideTouchable = false
            }
            verifyPopup?.showAtLocation(ll_root, Gravity.CENTER, 0, 0)
        } else {
            if (verifyPopup != null) {
                verifyPopup?.dismiss()
            }
        }
    }

    /** ↓ Dialogs **/

    private fun showSubscribeResultDialog() {
        val title: String
        val message: String
        // The title and message depend on the server's subscribe flag from the latest status, not
        // on the checkbox.
        if (subscribed) {
            title = "自动续费已开通"
            message = "1. 权威的专业版会员每天仅需0.3元\n2. 数据优先更新\n3. 后续新增会员功能，免费使用\n4. 最新最全指南数据"
        } else {
            title = "购买成功"
            message = "您的专业版使用期限已自动延长"
        }
        MaterialDialog.Builder(mContext).title(title).content(message).positiveText("立刻试一试")
                .buttonsGravity(GravityEnum.END)
                .positiveColor(ContextCompat.getColor(mContext, R.color.colorAccent)).show()
    }

    @SuppressLint("InflateParams")
    private fun showPayFailDialog() {
        if (activity != null) {
            val toastView = LayoutInflater.from(activity).inflate(R.layout.layout_pay_fail, null)
            ToastUtil.showCustomToast(activity, toastView)
        }
    }

    private fun showErrorDialog(error: String) {
        MaterialDialog.Builder(mContext).content(error).positiveText("确定").buttonsGravity(GravityEnum.END)
                .positiveColor(ContextCompat.getColor(mContext, R.color.colorAccent)).show()
    }

    protected fun showAccountError(exceptionMessage: String) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("账号异常")
        // An empty message falls back to the built-in text. pay() always passes an empty string,
        // so it always gets that text.
        builder.setMessage(if (TextUtils.isEmpty(exceptionMessage)) "由于此账号存在恶意共享账号行为，" + "您已被系统永久取消专业版权限" else exceptionMessage)
        builder.setCancelable(true)
        builder.create().show()
    }

    private fun showAutoRenewDialog() {
        MaterialDialog.Builder(mContext).title("自动续费服务声明")
                .content("1. 到期前一天为您自动续费\n" +
                        "2. 扣款前消息通知，完全透明\n" +
                        "3. 尊享超低价，丁当兑换不享有此优惠\n" +
                        "4. 可随时取消自动续费服务。取消后不再自动续费")
                .positiveText("我知道了").buttonsGravity(GravityEnum.END)
                .positiveColor(ContextCompat.getColor(mContext, R.color.colorAccent)).show()
    }

    /** ↓ Pay **/

    fun pay() {
        // The checks run in a fixed order: activity alive, network, account state -1, selected
        // price, then channel. The first one that fails stops the payment.
        if (isActivityGone()) return
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            DialogUtils.showNetworkErrorDialog(activity)
            return
        }
        if (CommonApplication.MemberUtil.getActiveState(CommonApplication.ACTIVE_STATE_KEY) == -1) {
            showAccountError("")
            return
        }
        val selectedType: ProOrderType.TypeBean?
        if (price_one.isChecked) {
            selectedType = price_one.selectedType
        } else if (price_two.isChecked) {
            selectedType = price_two.selectedType
        } else if (price_three.isChecked) {
            selectedType = price_three.selectedType
        } else {
            selectedType = null
        }
        if (selectedType != null) {
            if (rb_wechat.isChecked) {
                // isWeChatAvailable shows its own toast when WeChat is missing or too old, so this
                // branch is silently skipped here.
                if (isWeChatAvailable) {
                    requestWeChatOrder(selectedType.orderType)
                }
            } else if (rb_alipay.isChecked) {
                requestAlipayOrder(selectedType.orderType)
            }
            // The analytics event is sent whenever a price is selected, whatever the channel
            // branches above did. activeState 1 labels it renew_pro, and any other value labels it
            // open_pro.
            val maps = hashMapOf<String, Any>()
            maps.put("autoRenew", subscribed)
            AnalyticsUtils.trackEventFull(mContext, "subscribe_pro",
                    if (activeState == 1) "renew_pro" else "open_pro",
                    "", "", selectedType.time.toString(), maps)
        }
    }

    private fun requestWeChatOrder(orderType: Int?) {
        if (activity == null) return
        val dialog = ProgressDialogUtils.showProgressDialog(activity,
                getString(R.string.buy_init_weixin_pay))
        dialog.setMessage(getString(R.string.buy_init_weixin_pay))
        // The progress dialog cannot be cancelled. Each callback dismisses it before going on.
        dialog.setCancelable(false)
        dialog.show()
        val sensorEntrance = if (TextUtils.isEmpty(entrance)) "" else entrance
        // A null orderType is passed on as a null string.
        DrugService.getInstance().subscribePrepayOrder(orderType?.toString(),
                "wx_app", sensorEntrance, object : ResultCallback<PrepayOrder>() {
            override fun onSuccess(prepayOrder: PrepayOrder?) {
                if (isActivityGone()) return
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                launchWeChatPay(prepayOrder)
            }

            override fun onError(e: Throwable?) {
                if (isActivityGone()) return
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                // An unauthorized error leads to login, other API errors show the server message,
                // and non-API errors show the failure toast.
                if (e is ApiException) {
                    if (e.isUnauthorized) {
                        launchLogin()
                    } else {
                        showErrorDialog(e.message)
                    }
                } else {
                    showPayFailDialog()
                }
            }
        })
    }

    private fun launchWeChatPay(prepayOrder: PrepayOrder?) {
        if (prepayOrder != null) {
            val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
            // The prepay request is sent only if the app id registers. The seven fields are copied
            // unchanged from the server's prepay order.
            if (api.registerApp("YOUR_WECHAT_APP_ID")) {
                val req = PayReq()
                req.appId = prepayOrder.appId
                req.partnerId = prepayOrder.partnerId
                req.prepayId = prepayOrder.prepayId
                req.nonceStr = prepayOrder.nonceStr
                req.timeStamp = prepayOrder.timeStamp
                req.packageValue = prepayOrder.packageValue
                req.sign = prepayOrder.sign
                api.sendReq(req)
            }
        }
    }

    @Subscribe
    fun onEvent(resp: BaseResp?) {
        if (resp == null) return
        // These are WeChat SDK result codes: -2 means the user cancelled, -1 a general error and 0
        // success. Only success reloads status and prices, passing isWaitOrder true.
        when (resp.errCode) {
            -2 -> ToastUtil.showToast(activity, R.string.buy_cancel)
            -1 -> {
                showPayFailDialog()
                ToastUtil.showToast(activity, R.string.buy_fail)
            }
            0 -> {
                ToastUtil.showToast(activity, R.string.buy_success)
                listener?.onPaySuccess()
                loadActiveInfo(true, true)
            }
        }
    }

    private fun requestAlipayOrder(orderType: Int?) {
        val sensorEntrance = if (TextUtils.isEmpty(entrance)) "" else entrance
        // Same prepay endpoint as WeChat, with the alipay_app channel. Unlike the WeChat path, no
        // progress dialog is shown.
        DrugService.getInstance().subscribePrepayOrder(orderType?.toString(), "alipay_app",
                sensorEntrance, object : ResultCallback<PrepayOrder>() {
            override fun onSuccess(order: PrepayOrder?) {
                if (isActivityGone()) return
                if (order != null) {
                    val orderStr = order.alipayAppOrderString
                    if (!TextUtils.isEmpty(orderStr)) {
                        // Trims leading and trailing characters at or below the space character. A
                        // null or empty order string does nothing and shows no message.
                        startAlipayPay(orderStr!!.trim { it <= ' ' })
                    }
                }
            }

            override fun onError(e: Throwable?) {
                if (isActivityGone()) return
                if (e is ApiException) {
                    if (e.isUnauthorized) {
                        launchLogin()
                    } else {
                        showErrorDialog(e.message)
                    }
                } else {
                    ToastUtil.showInfoToast(mContext, "未获取到订单，请稍后重试")
                    showPayFailDialog()
                }
            }
        })
    }

    private fun startAlipayPay(orderStr: String) {
        if (activity == null) return
        val alipay = Alipay(activity, orderStr)
        alipay.pay(object : PayCallback {
            // Success follows the same confirmation path as a WeChat result code of 0.
            override fun onSuccess() {
                ToastUtil.showInfoToast(mContext, "支付成功")
                listener?.onPaySuccess()
                loadActiveInfo(true, true)
            }

            override fun onError(code: Int, errorMsg: String) {
                ToastUtil.showErrorToast(mContext, "支付失败:" + errorMsg)
                showPayFailDialog()
            }

            override fun onCancel() {
                ToastUtil.showErrorToast(mContext, "取消支付")
            }
        })
    }

    private val isWeChatAvailable: Boolean
        get() {
            // A new API object is created on every read. Each false result also shows a toast
            // saying why.
            val api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID")
            return if (!api.isWXAppInstalled) {
                ToastUtil.showToast(mContext, R.string.buy_error_install_weixin)
                false
            } else if (api.wxAppSupportAPI < 570425345) {
                ToastUtil.showToast(mContext, R.string.buy_error_update_weixin)
                false
            } else {
                true
            }
        }

    private fun launchLogin() {
        // The stored session is cleared before the SSO login screen opens.
        UserSession.getInstance(mContext).clear()
        SSOLoginActivity.start(mContext)
    }

    /** ↓ Listener **/

    private var listener: ProPayListener? = null

    /**
     * onPriceChanged receives amounts already divided by 100, and onActiveProChanged is only
     * called with a non-null status.
     */
    interface ProPayListener {
        fun onPaySuccess()
        fun onPriceChanged(finalPrice: Int, discountPrice: Int)
        fun onActiveProChanged(activePro: ActivePro)
    }

    fun setListener(listener: ProPayListener) {
        this.listener = listener
    }

    companion object {
        @JvmStatic
        fun newInstance(entrance: String): ProPayFragment {
            val fragment = ProPayFragment()
            val bundle = Bundle()
            bundle.putString("entrance", entrance)
            fragment.arguments = bundle
            return fragment
        }
    }
}
