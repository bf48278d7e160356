/*
 * A bottom dialog that offers a trial of days for price 丁当, shows the user's avatar, name and
 * account balance, and reports the user's choice through PayListener. newInstance puts days and
 * price in the arguments, onCreate reads them back, and notifyViewCreated fills the views and
 * starts loadBalance. When the balance arrives, loadBalance compares it with price and either
 * shows the tv_make_dd action or sets the confirm button to call onPayConfirmed; both actions
 * dismiss the dialog. The back key is consumed, and findCachedView keeps views until onDestroyView
 * clears them.
 */
package cn.sylatec.medicinehelper.drug.biz.uptodate

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.dialog.BottomDialog
import cn.sylatec.medicinehelper.common.imageloader.ImageLoader2
import cn.sylatec.medicinehelper.common.network.ApiUrls
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.util.DialogUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.drug.DrugResources.Id
import cn.sylatec.medicinehelper.drug.DrugResources.Layout
import cn.sylatec.medicinehelper.drug.DrugResources.color
import com.google.gson.JsonObject

/**
 * 付费弹窗
 *
 */
class UtdPayDialog : BottomDialog() {
    /**
     * Returning true for KEYCODE_BACK consumes every back event, so the back key does not close
     * the dialog; other keys return false and get default handling.
     */
    private object BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            return keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    /**
     * With no listener set, taps on the balance-dependent buttons do nothing and the dialog stays
     * open.
     */
    fun setPayListener(UTDPayListener: PayListener) {
        this.payListener = UTDPayListener
    }

    private var payListener: PayListener? = null
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Defaults used when no arguments exist; price is compared with the balance in loadBalance and
     * shown in two texts.
     */
    private var price: Int = 120
    private var days: Int = 45

    override fun getLayoutResId(): Int {
        return Layout.dialog_utd_pay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys "price" and "day" match those written by newInstance.
        if (arguments != null) {
            price = arguments?.getInt("price") ?: 120
            days = arguments?.getInt("day") ?: 45
        }
    }

    override fun notifyViewCreated(v: View) {
        super.notifyViewCreated(v)
        // The avatar loads only when CommonApplication.avatarUrl is non-empty; an empty nickName
        // falls back to defaultName.
        if (!TextUtils.isEmpty(CommonApplication.avatarUrl)) {
            ImageLoader2.load(activity, CommonApplication.avatarUrl, v.findViewById<ImageView>(Id.iv_avatar))
        }

        v.findViewById<TextView>(Id.tv_name).text = if (TextUtils.isEmpty(CommonApplication.nickName))
            CommonApplication.defaultName else CommonApplication.nickName
        // This confirmPay listener stays in place unless loadBalance finds enough 丁当 and replaces
        // it.
        v.findViewById<TextView>(Id.tv_confirm_pay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                confirmPay()
            }
        })
        dialog.setOnKeyListener(BackKeyListener)
        // Starts the balance request while the fixed texts below are filled in; its result later
        // changes the buttons.
        loadBalance()
        v.findViewById<TextView>(Id.tv_utd_days).text = "UpToDate $days 天试用"
        v.findViewById<TextView>(Id.tv_dd).text = "$price 丁当"
        v.findViewById<TextView>(Id.tv_total_dd).text = "$price 丁当"

        v.findViewById<ImageView>(Id.iv_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismissAllowingStateLoss()
            }
        })
    }

    /**
     * Expects success true and results.balance, and a missing balance counts as 0. With price 120,
     * a balance of 80 shows tv_make_dd, greys the confirm button and keeps confirmPay on it; a
     * balance of 150 hides tv_make_dd, colours the button and makes it call onPayConfirmed and
     * dismiss.
     */
    private fun loadBalance() {
        var api: ProDrugApi = ProDrugApi.getInstance()
        api.fetchJsonByKey(ApiUrls.getUtdUrl() + "v1/account/dingdangAmount", object : ResultCallback<JsonObject>() {
            override fun onSuccess(result: JsonObject?) {
                if (result != null) {
                    val success = result.get("success")
                    if (success != null && success.asBoolean) {
                        val results = result.get("results")
                        val resultObj = results?.asJsonObject
                        val ddNum = resultObj?.get("balance")
                        val dd = ddNum?.asInt ?: 0

                        (findCachedView(Id.tv_current_db)!! as TextView).text = "当前账户剩余丁当：$dd"

                        if (dd < price) {
                            (findCachedView(Id.tv_make_dd)!! as TextView).visibility = View.VISIBLE
                            (findCachedView(Id.tv_make_dd)!! as TextView).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    if (payListener != null) {
                                        payListener?.onMakeDingdang()
                                        dismissAllowingStateLoss()
                                    }
                                }
                            })
                            (findCachedView(Id.tv_confirm_pay)!! as TextView).setBackgroundResource(color.color_cccccc)

                        } else {
                            (findCachedView(Id.tv_make_dd)!! as TextView).visibility = View.GONE
                            (findCachedView(Id.tv_confirm_pay)!! as TextView).setBackgroundResource(color.color_ff9b3d)
                            (findCachedView(Id.tv_confirm_pay)!! as TextView).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    if (payListener != null) {
                                        payListener?.onPayConfirmed()
                                        dismissAllowingStateLoss()
                                    }
                                }
                            })
                        }

                        // Skips the failure toast below, which shows when result is null or
                        // success is absent or false.
                        return
                    }
                }
                ToastUtil.show(activity, "获取叮当失败");
            }

            override fun onError(e: Throwable?) {
                ToastUtil.show(activity, "获取叮当失败");
            }
        })
    }

    /**
     * Returns at once if the host activity is gone; without a network it shows the DialogUtils
     * network error dialog.
     */
    private fun confirmPay() {
        if (isActivityGone) {
            return
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            DialogUtils.showNetworkErrorDialog(activity)
            return
        }
    }

    /**
     * True when the dialog is not attached to an activity or that activity is finishing.
     */
    private val isActivityGone: Boolean
        get() {
            val activity = activity
            return activity == null || activity.isFinishing()
        }

    /**
     * onMakeDingdang comes from tv_make_dd when the balance is below price; onPayConfirmed comes
     * from the confirm button when it is not.
     */
    interface PayListener {
        fun onMakeDingdang()

        fun onPayConfirmed()
    }

    /**
     * Unlike the activity's version, returns null without caching while getView() is null, so an
     * early lookup is tried again later.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!!.get(resId)

        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(resId)
            viewCache!!.put(resId, view)
        }
        return view
    }

    override fun isCancelOnTouchOutside(): Boolean {
        return true
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }

    }

    /**
     * Clearing here drops views of the old layout, so a recreated view is looked up afresh.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {

        /**
         * Fragment arguments are kept across recreation, so onCreate gets days and price back.
         */
        fun newInstance(days: Int, price: Int): UtdPayDialog {
            val dialog = UtdPayDialog()
            val bundle = Bundle()
            bundle.putInt("day", days)
            bundle.putInt("price", price)
            dialog.arguments = bundle
            return dialog
        }
    }

}
