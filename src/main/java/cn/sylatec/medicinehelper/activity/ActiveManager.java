/*
 * Manages the app's activation state and a WeChat Pay purchase flow, swapping fragments in
 * R.id.content_container. At start, the "open_active_type" extra selects either the purchase
 * fragment (2) or showActiveState. showActiveState shows activation info when the app is locally
 * activated and otherwise asks the server, then shows a code list or the purchase fragment. A
 * purchase runs payViaWeixin, then requestPayment (server prepay, stored in prepayId, then a
 * PayReq handed to WeChat), then a BaseResp event from the event bus, then retryWxPay and
 * submitPrepayment, which asks the server whether the prepay was paid and saves the returned code.
 * prepayId links these steps and stays set until the user declines a retry.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.ActiveCodeListFragment;
import cn.sylatec.medicinehelper.fragment.ActiveInfoFragment;
import cn.sylatec.medicinehelper.fragment.PurchaseFragment;
import cn.sylatec.medicinehelper.module.account.AccountHelper;
import cn.sylatec.medicinehelper.util.AnalyticsHelper;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.CommonParams;
import cn.sylatec.medicinehelper.util.ProgressDialogHelper;
import cn.sylatec.medicinehelper.util.RetrofitHelper;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.model.PayBean;
import cn.sylatec.medicinehelper.model.SearchActive;
import cn.sylatec.medicinehelper.model.UnActive;
import cn.sylatec.medicinehelper.model.WxPrepayResult;
import cn.sylatec.sso.v2.util.LoginUtil;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.Subscribe;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActiveManager extends BaseActivity2 {

    /**
     * Analytics page name, set to "upgrade" in onCreate and used for page start/end and for the
     * purchase events.
     */
    private String source;

    /**
     * Prepay id from the last prepay response that had a body. retryWxPay queries the pay result
     * only while it is non-empty, and the negative button of the failure dialog clears it.
     */
    String prepayId = null;

    /**
     * Sends buyType as "type" to get a prepay from the server, then copies the response fields
     * into a PayReq for the WeChat client. Network failures and empty bodies only close the
     * dialog, with no message to the user.
     */
    private void requestPayment(String buyType) {
        final ProgressDialog progressDialog = ProgressDialogHelper.create(this, getString(R.string.purchase_progress_loading));
        progressDialog.setMessage(getString(R.string.purchase_progress_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiService apiService = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> params = CommonParams.create();
        params.put("type", buyType);
        apiService.getWxPrepay(params).enqueue(new Callback<WxPrepayResult>() {
            @Override
            public void onFailure(Call<WxPrepayResult> call, Throwable t) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call<WxPrepayResult> call, Response<WxPrepayResult> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    WxPrepayResult prepayResult = response.body();
                    if (prepayResult != null) {
                        // Stored before registerApp is checked, so it is set even when no request
                        // reaches WeChat.
                        prepayId = prepayResult.prepayid;
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(ActiveManager.this, "YOUR_WX_APP_ID");
                        if (msgApi.registerApp("YOUR_WX_APP_ID")) {
                            PayReq request = new PayReq();
                            request.appId = prepayResult.appId;
                            request.partnerId = prepayResult.partnerId;
                            request.prepayId = prepayResult.prepayid;
                            request.nonceStr = prepayResult.nonceStr;
                            request.timeStamp = prepayResult.timeStamp;
                            request.packageValue = prepayResult.packageValue;
                            request.sign = prepayResult.sign;
                            msgApi.sendReq(request);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the server whether the given prepay id was paid. On success a toast is shown, and the
     * activation is saved and the state re-shown only when both the code and the expire date are
     * non-empty. Any other body, null included, offers a retry dialog. A network failure only
     * closes the dialog.
     */
    private void submitPrepayment(String buyType, String prepayId) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.purchase_success_loading));
        dialog.setCancelable(false);
        dialog.show();
        ApiService apiService = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Map<String, String> params = CommonParams.create();
        params.put("type", buyType);
        params.put("prepayid", prepayId);
        apiService.queryPayResult(params).enqueue(new Callback<PayBean>() {
            @Override
            public void onFailure(Call<PayBean> call, Throwable t) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call<PayBean> call, Response<PayBean> response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    PayBean responseBody = response.body();
                    // Both flags must be true. A body with success true but paySuccess false is
                    // treated as a failed payment and gets the retry dialog.
                    if (responseBody != null && responseBody.success && responseBody.paySuccess) {
                        ToastUtil.showText(ActiveManager.this, getString(R.string.purchase_success));
                        if (!TextUtils.isEmpty(responseBody.active_code) && !TextUtils.isEmpty(responseBody.expire_date)) {
                            MyApplication.activeInfo.saveActive(responseBody.active_code, responseBody.expire_date);
                            showActiveState();
                        }
                    } else {
                        new AlertDialog.Builder(ActiveManager.this).setTitle(R.string.purchase_failed).setMessage(R.string.purchase_retry_message)
                                .setPositiveButton(R.string.purchase_retry_positive, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retrying re-queries with the same stored prepayId rather
                                        // than starting a new payment.
                                        retryWxPay();
                                    }
                                }).setNegativeButton(R.string.purchase_retry_negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActiveManager.this.prepayId = null;
                                    }
                                }).create().show();
                    }
                }
            }
        });
    }

    /**
     * Type 2 opens the purchase fragment directly. Any other value, including the default 1, goes
     * through showActiveState.
     */
    private void showFragmentForType(int openActiveType) {
        if (openActiveType == 2) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, new PurchaseFragment()).commit();
        } else {
            showActiveState();
        }
    }

    /**
     * 根据激活码显示数量
     */
    final void refreshCountView() {
        // The count is the first four characters of the stored activation code read as a decimal
        // integer. For example, a code starting "0365" gives 365 and the text "365" plus the
        // length suffix. Codes shorter than four characters, or a count of 0, show the empty-code
        // text.
        TextView activeCountView = (TextView) findViewById(R.id.text_active_count);
        String code = MyApplication.activeInfo.getActiveCode();
        int count = 0;
        if (!TextUtils.isEmpty(code) && code.length() >= 4) {
            count = Integer.parseInt(code.substring(0, 4));
        }
        String countText = getString(R.string.active_code_empty);
        if (count > 0) {
            countText = count + getString(R.string.active_code_length);
        }
        activeCountView.setText(countText);
    }


    /**
     * 未激活时，从服务器加载激活信息
     */
    private void loadActiveInfo() {
        // Kept in the inherited loadingDialog field so both callbacks can dismiss it.
        loadingDialog = ProgressDialogHelper.create(this);
        RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class).searchActive(CommonParams.create()).enqueue(new Callback<SearchActive>() {
            @Override
            public void onFailure(Call<SearchActive> call, Throwable t) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call<SearchActive> call, Response<SearchActive> response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response != null) {
                    SearchActive active = response.body();
                    if (active != null && active.isSuccess()) {
                        // After the server reports an active code, local status and code are saved
                        // and showActiveState runs again, which shows the info fragment if the
                        // saved code now counts as activated. The return skips refreshCountView
                        // below.
                        if (active.have_active) {
                            //更新本地激活状态
                            MyApplication.settings.setActiveStatus(1);
                            //更新本地激活码
                            MyApplication.activeInfo.saveActive(active.current_code, active.code_type, active.date);
                            showActiveState();
                            return;
                        }
                        // The catch drops the IllegalStateException that commit throws when the
                        // response arrives after the activity has saved its state.
                        try {
                            if (active.active_codes != null && !active.active_codes.isEmpty()) {
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                                        ActiveCodeListFragment.newInstance(active.active_codes)).commit();
                            } else {
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_container,
                                        new PurchaseFragment()).commit();
                            }
                        } catch (IllegalStateException ignored) {
                        }
                    } else if (active != null && active.tokenExpire()) {
                        ToastUtil.showLong(ActiveManager.this, R.string.msg_error_token_expire);
                        onTokenExpired();
                    }
                    refreshCountView();
                }
            }
        });
    }

    @Override
    protected void doPendingAction() {
        payViaWeixin();
    }

    /**
     * Records the event and opens the purchase page in WebActivity instead of paying inside the
     * app.
     */
    public void buyViaTaobao() {
        AnalyticsHelper.onEvent(this, source, "buy_via_tb");
        Intent buy = new Intent(this, WebActivity.class);
        buy.putExtra("title", getString(R.string.activity_title_purchase));
        buy.putExtra("url", getString(R.string.url_purchase));
        this.startActivity(buy);
    }

    public void payViaWeixin() {
        // Login is forced only when the user is logged out and AccountHelper says login is needed.
        // Otherwise WeChat must be installed and report a supported API level of at least
        // 0x22000001, or a short toast is shown and nothing is requested.
        if (!MyApplication.settings.isLoggedIn() && AccountHelper.needLogin(this)) {
            LoginUtil.startLogin(this);
        } else {
            IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            if (!wxApi.isWXAppInstalled()) {
                ToastUtil.showShort(this, R.string.weixin_not_installed_msg);
                return;
            }
            if (wxApi.getWXAppSupportAPI() < 0x22000001) {
                ToastUtil.showShort(this, R.string.weixin_not_supported_msg);
                return;
            }
            AnalyticsHelper.onEvent(this, source, "buy_via_wx");
            // "1" is also the type retryWxPay sends, so the prepay and the result query refer to
            // the same buy type.
            requestPayment("1");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_manager);
        source = "upgrade";
        setTitle(R.string.activity_title_upgrade);
        // Refreshed before any fragment is chosen, so the count shows from the locally saved code
        // even while the server query is still running.
        refreshCountView();
        showFragmentForType(getIntent().getIntExtra("open_active_type", 1));
    }

    @Subscribe
    public void onEvent(UnActive event) {
        showActiveState();
    }

    /**
     * Receives WeChat payment results from the event bus. ERR_OK does not rely on the client
     * result alone: retryWxPay confirms the payment with the server using the stored prepayId.
     * Parameter errors and cancellations only toast, and other codes are ignored.
     */
    @Subscribe
    public void onEvent(BaseResp event) {
        if (event != null) {
            switch (event.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    ToastUtil.showShort(this, R.string.purchase_success);
                    retryWxPay();
                    break;

                case BaseResp.ErrCode.ERR_COMM:
                    ToastUtil.showShort(this, R.string.wx_result_errcode_param_error);
                    break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtil.showShort(this, R.string.wx_result_errcode_usercancel);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. Without it, showFragmentForType would
        // read the extra from the intent that first started the activity.
        setIntent(intent);
        showFragmentForType(getIntent().getIntExtra("open_active_type", 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart(this, source);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPageEnd(this, source);
    }

    /**
     * Does nothing while prepayId is null or empty. It is called both after a WeChat ERR_OK and
     * from the retry dialog.
     */
    final void retryWxPay() {
        if (!TextUtils.isEmpty(prepayId)) {
            submitPrepayment("1", this.prepayId);
        }
    }


    /**
     * When locally activated, refreshes the count and shows the info fragment. Otherwise it loads
     * from the server only while the network is connected. Offline and not activated, the current
     * fragment stays as it is.
     */
    public void showActiveState() {
        if (MyApplication.activeInfo.isActivated()) {
            refreshCountView();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, new ActiveInfoFragment()).commit();
        } else if (MyApplication.isNetworkConnected()) {
            loadActiveInfo();
        }
    }

    /**
     * Shows the purchase fragment whatever the activation state is.
     */
    public void showDefaultFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, new PurchaseFragment()).commit();
    }
}
