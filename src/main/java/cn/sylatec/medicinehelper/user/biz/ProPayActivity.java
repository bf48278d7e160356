/*
 * Hosts the membership purchase flow: it shows a PayDialog, takes the user's choice of package and
 * payment channel, creates a prepaid order on the server, and hands that order to the Alipay or
 * WeChat SDK. When payment succeeds it re-queries the server for active membership, stores the
 * result in UserInfo.ProPreferences, and finishes. The `state` extra picks the start path: 17
 * fetches and sorts the package list, and 18 shows the package passed in by createIntent. The
 * fields `selectedOrderType`, `orderType` and `wxPayStarted` are written in onPayTypeSelected and
 * sendWeixinRequest and read by later callbacks, so these steps run in that order.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.sylatec.library.alipay.AlipayCallback;
import cn.sylatec.library.alipay.AlipayHelper;
import cn.sylatec.medicinehelper.common.UserInfo;
import cn.sylatec.medicinehelper.common.base.activity.BaseCommonActivity;
import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.PrepayOrder;
import cn.sylatec.medicinehelper.common.model.ProOrderType;
import cn.sylatec.medicinehelper.common.network.ProApiClient;
import cn.sylatec.medicinehelper.common.util.ApiParams;
import cn.sylatec.medicinehelper.common.util.DialogUtil;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.util.ProgressDialogUtil;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.dialog.PayDialog;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import rx.l;

/**
 * 支付页
 */
public class ProPayActivity extends BaseCommonActivity implements PayDialog.PayTypeListener {


    /**
     * Defaults to 17, which loads the package list from the server; only createIntent sets 18,
     * which skips the list and shows one preselected package.
     */
    private int state = 17;

    private String pageName;
    private PayDialog payDialog;

    /**
     * Stays null in state 17 until onPayTypeSelected runs.
     */
    private ProOrderType selectedOrderType;//选择的商品
    /**
     * Set only after a WeChat PayReq has been sent, so onEvent refreshes membership only for a
     * payment this screen started.
     */
    private boolean wxPayStarted;//微信支付是否启动
    /**
     * Server order type sent as the "orderType" parameter; chosen in onPayTypeSelected from the
     * discount price if present, else the origin price.
     */
    private int orderType;

    /**
     * Builds the launch intent for the single-package path (state 18); fromPage is passed through
     * as the tracking page name.
     */
    public static Intent createIntent(Context context, ProOrderType selectOrderType, String fromPage) {
        Intent intent = new Intent(context, ProPayActivity.class);
        intent.putExtra("state", 18);
        intent.putExtra("proOrderType", selectOrderType);
        intent.putExtra("pageName", fromPage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A zero enter animation with push_up_out as the exit animation, applied to the transition
        // that opens this screen.
        overridePendingTransition(0, R.anim.push_up_out);

        setContentView(R.layout.activity_pro_pay);

        this.state = getIntent().getIntExtra("state", 17);

        pageName = getIntent().getStringExtra("pageName");

        // Only state 18 carries a serialized package; reading it in state 17 would leave
        // selectedOrderType null anyway.
        if (this.state == 18) {
            this.selectedOrderType = (ProOrderType) getIntent().getSerializableExtra("proOrderType");
        }

        LinearLayout rootLayout = findViewById(R.id.ll_root);
        // The root layout is the dimmed area behind the dialog, so tapping it dismisses the dialog
        // and closes the whole screen.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payDialog != null) {
                    payDialog.dismiss();
                }

                finish();
            }
        });


        // The dialog is shown 300 ms after onCreate, not at once, so it appears after the screen's
        // own layout is in place.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == 17) {
                    loadOrderList();
                } else {
                    payDialog = PayDialog.newInstance(selectedOrderType);
                    DialogUtil.show(ProPayActivity.this, payDialog, "");
                }
            }
        }, 300);
    }

    /**
     * Fetches the available packages, sorts them and opens the list dialog; network errors and
     * empty lists only show a toast and leave the screen open.
     */
    private void loadOrderList() {

        Map<String, String> postHashMap = ApiParams.build(mContext);

        ProApiClient.getInstance().getOrderTypes(postHashMap, new l<CommonResults<ProOrderType>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                DialogUtils.showShort(mContext, "获取订单信息失败");
            }

            @Override
            public void onNext(CommonResults<ProOrderType> commonResults) {

                handleOrderList(commonResults);
            }

            public void handleOrderList(CommonResults<ProOrderType> commonResults) {
                // commonResults and commonResults.results are dereferenced directly here; only the
                // item list is checked for null or empty.
                ArrayList<ProOrderType> orderList = commonResults.results.items;

                if (orderList == null || orderList.isEmpty()) {

                    DialogUtils.showShort(mContext, "获取订单信息失败");
                    return;
                }


                sortOrders(orderList);

                //显示套餐列表
                payDialog = PayDialog.newInstance(orderList, pageName);
                DialogUtil.show(ProPayActivity.this, payDialog, "tag");
            }
        });
    }

    /**
     * Sorts in place, ascending by origin.time, so the dialog lists the shortest package first.
     */
    private void sortOrders(ArrayList<ProOrderType> orderList) {

        Collections.sort(orderList, new Comparator<ProOrderType>() {
            @Override
            public int compare(ProOrderType o1, ProOrderType o2) {
                return compareOrders(o1, o2);
            }

            public int compareOrders(ProOrderType o1, ProOrderType o2) {

                // For times 90 and 30 the difference is 60 (positive), so the package with 30 is
                // placed before the one with 90.
                return o1.origin.time - o2.origin.time;
            }
        });
    }

    /**
     * Called by PayDialog when the user closes it without paying.
     */
    @Override
    public void closePay() {

        finish();
    }


    /**
     * Entry point from PayDialog once a package and channel are chosen; it must set orderType
     * before either start method reads it.
     */
    @Override
    public void onPayTypeSelected(boolean isWeixin, ProOrderType proOrderType) {
        EventTracker.track(mContext, pageName, "new_pro", "", "", String.valueOf(proOrderType.origin.time), null);

        //支付
        this.selectedOrderType = proOrderType;


        // A discounted price carries its own order type, which replaces the origin type; e.g. a
        // package with a discount sends discount.orderType.
        if (proOrderType.discount != null) {

            orderType = proOrderType.discount.orderType;
        } else {

            orderType = proOrderType.origin.orderType;
        }

        if (isWeixin) {

            EventTracker.track(this, pageName, "buy_via_wx");
            startWeixinPay();
        } else {

            EventTracker.track(this, pageName, "buy_via_tb");
            startAlipayPay();
        }
    }

    /**
     * Requests an Alipay app order for the current orderType; the server reply supplies the signed
     * order string passed to the SDK.
     */
    private void startAlipayPay() {

        Map<String, String> postParams = ApiParams.build(mContext);

        postParams.put("orderType", String.valueOf(orderType));
        postParams.put("channel", "alipay_app");

        ProApiClient.getInstance().createPrepayOrder(new l<CommonResults<PrepayOrder>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                DialogUtils.showCenter(mContext, "未获取到订单，请稍后重试");

                finish();
            }

            @Override
            public void onNext(CommonResults<PrepayOrder> commonResults) {

                handleAlipayOrder(commonResults);
            }

            public void handleAlipayOrder(CommonResults<PrepayOrder> commonResults) { //处理服务器返回的订单数据
                //返回order string，启动支付宝sdk
                if (commonResults != null && commonResults.tokenExpire()) {
                    redirectToLogin();
                    return;
                }

                if (commonResults == null || !commonResults.resultsValid()) {

                    DialogUtils.showCenter(mContext, "获取订单错误，请稍后重试");

                    finish();
                    return;
                }

                // Only the first item of a valid result is used.
                PrepayOrder prepayOrder = commonResults.results.items.get(0);
                String orderString = prepayOrder.alipayAppOrderString;

                // An empty order string ends here with no message, and the screen stays open.
                if (!TextUtils.isEmpty(orderString)) {
                    launchAlipay(orderString.trim());
                }
            }
        }, postParams);
    }

    /**
     * On success, refreshProStatus finishes the screen after the server confirms membership; on
     * failure the SDK error text is shown and the screen closes at once.
     */
    private void launchAlipay(String orderString) {

        AlipayHelper alipay = new AlipayHelper(this, orderString);
        alipay.pay(new AlipayCallback() {
            @Override
            public void onSuccess() {

                refreshProStatus();
                DialogUtils.showCenter(mContext, "支付成功");
            }

            @Override
            public void onFailure(String error) {

                DialogUtils.showLong(mContext, "支付失败" + ":" + error);

                finish();
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog, requests a WeChat prepay order, then passes the
     * reply to sendWeixinRequest.
     */
    private void startWeixinPay() {
        final ProgressDialog progressDialog = ProgressDialogUtil.create(this, getString(R.string.buy_init_weixin_pay));
        progressDialog.setMessage(getString(R.string.buy_init_weixin_pay));
        progressDialog.setCancelable(false);
        progressDialog.show();

        //从Server 拉取订单信息
        Map<String, String> postHashMap = ApiParams.build(mContext);

        postHashMap.put("orderType", String.valueOf(orderType));
        postHashMap.put("channel", "wx_app");


        ProApiClient.getInstance().createPrepayOrder(new l<CommonResults<PrepayOrder>>() {
            @Override
            public void onCompleted() {

            }

            // Only the progress dialog is closed on error; no toast is shown and the screen stays
            // open.
            @Override
            public void onError(Throwable e) {
                // 请求失败时关闭不可取消的进度框
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onNext(CommonResults<PrepayOrder> commonResults) {

                handleWeixinOrder(commonResults);
            }

            // The progress dialog is dismissed first, so it closes on every outcome, including
            // token expiry.
            public void handleWeixinOrder(CommonResults<PrepayOrder> commonResults) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (commonResults != null && commonResults.tokenExpire()) {
                    redirectToLogin();
                    return;
                }

                sendWeixinRequest(commonResults);
            }
        }, postHashMap);
    }

    /**
     * Clears the stored session and opens login; this screen is not finished, so it stays on the
     * back stack.
     */
    private void redirectToLogin() {

        UserSession.getInstance(this).clear();

        SSOLoginActivity.start(this);
    }

    /**
     * Returns silently on invalid results, a null first item or failed registration; in those
     * cases wxPayStarted stays false.
     */
    private void sendWeixinRequest(CommonResults<PrepayOrder> commonResults) {
        if (commonResults == null || !commonResults.resultsValid()) {
            return;
        }

        PrepayOrder prepayOrder = commonResults.results.items.get(0);

        if (prepayOrder == null) {
            return;
        }

        // The same app ID is used to create the API and to register the app with WeChat before any
        // request is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        boolean isRegistered = api.registerApp("YOUR_WECHAT_APP_ID");

        if (!isRegistered) {
            return;
        }

        PayReq req = new PayReq();

        // Every PayReq field is copied from the server's prepay order; the sign field is computed
        // over the other fields.
        req.appId = prepayOrder.appId;
        req.partnerId = prepayOrder.partnerId;
        req.prepayId = prepayOrder.prepayid;
        req.nonceStr = prepayOrder.nonceStr;
        req.timeStamp = prepayOrder.timeStamp;
        req.packageValue = prepayOrder.packageValue;
        req.sign = prepayOrder.sign;

        api.sendReq(req);

        // 标记微信支付已经启动
        wxPayStarted = true;
    }

    /**
     * EventBus handler for the WeChat SDK's pay response; error codes other than the three listed
     * are ignored and leave the screen open.
     */
    @Subscribe
    public void onEvent(final BaseResp resp) {
        if (resp == null) return;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 支付成功，后台查询会员状态并返回给前台

                DialogUtils.showShort(this, R.string.buy_success);

                // A success response is refreshed only when this instance sent the request;
                // otherwise only the toast is shown.
                if (wxPayStarted) {
                    refreshProStatus();
                }
                break;

            case BaseResp.ErrCode.ERR_COMM:
                // 支付失败，发生可能未知原因
                DialogUtils.showShort(this, R.string.buy_fail);
                finish();
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 支付取消
                DialogUtils.showShort(this, R.string.buy_cancel);
                finish();
                break;
        }
    }

    /**
     * Queries the server for active membership after a payment; both the success and error paths
     * finish the screen, except on token expiry, which redirects to login.
     */
    private void refreshProStatus() {
        ProApiClient.getInstance().getActivePro(new l<CommonResults<ActivePro>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                DialogUtils.showNetworkError(mContext);

                // On a network error the stored status falls back to 0 (not active).
                UserInfo.ProPreferences.setProStatus(UserInfo.userId, 0);

                finish();
            }

            @Override
            public void onNext(CommonResults<ActivePro> commonResults) {


                handleProStatus(commonResults);
            }

            public void handleProStatus(CommonResults<ActivePro> commonResults) {
                if (commonResults != null && commonResults.tokenExpire()) {
                    redirectToLogin();
                    return;
                }

                saveProStatus(commonResults);

                // finish runs after saveProStatus, so any RESULT_OK set there reaches the caller.
                finish();
            }
        }, ApiParams.build(mContext));
    }

    /**
     * Maps the server reply to a stored status: 1 when the first item is active, -1 for error code
     * 20003 with a non-empty message, and 0 for every other case, including invalid or null
     * replies.
     */
    private void saveProStatus(CommonResults<ActivePro> commonResults) {
        if (commonResults == null || !commonResults.resultsValid()) {

            if (commonResults != null && !commonResults.success) {
                // Both conditions must hold; error code 20003 with an empty message still falls
                // through to 0.
                if (commonResults.errorCode == 20003 && !TextUtils.isEmpty(commonResults.message)) {

                    UserInfo.ProPreferences.setProStatus(UserInfo.userId, -1);
                    return;
                }
            }

            UserInfo.ProPreferences.setProStatus(UserInfo.userId, 0);

            return;
        }

        ActivePro activePro = commonResults.results.items.get(0);

        if (activePro == null) {
            UserInfo.ProPreferences.setProStatus(UserInfo.userId, 0);
        } else {
            if (activePro.isActive) {
                UserInfo.ProPreferences.setProStatus(UserInfo.userId, 1);

                // RESULT_OK is set only on confirmed active membership, so the caller sees any
                // other outcome as not OK.
                setResult(RESULT_OK);
            } else {
                UserInfo.ProPreferences.setProStatus(UserInfo.userId, 0);
            }
        }
    }
}
