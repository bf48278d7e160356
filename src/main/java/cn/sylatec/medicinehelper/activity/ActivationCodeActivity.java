/*
 * Runs the activation-code screen. It picks which of three fragments to show, fetches the user's
 * codes from the server and runs the WeChat purchase flow. onCreate and onNewIntent either open
 * the add-code page directly or call checkActiveStatus, which reads the stored code's prefix and
 * either shows the current-code page or falls through to fetchActiveCodes, whose server reply
 * chooses the page. A purchase goes from startWeixinPurchase to requestWxPrepay, which stores
 * prepayId and launches payment. The payment result arrives as a BaseResp event, and
 * recheckPayment then asks the server through checkPayResult using that stored prepayId; on
 * success the new code is saved and checkActiveStatus runs again.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.callback.ActiveCallbacks;
import cn.sylatec.medicinehelper.fragment.ActiveInfoFragment;
import cn.sylatec.medicinehelper.fragment.AddActiveFragment;
import cn.sylatec.medicinehelper.fragment.ActiveListFragment;
import cn.sylatec.medicinehelper.model.Active;
import cn.sylatec.medicinehelper.model.PayBean;
import cn.sylatec.medicinehelper.model.SearchActive;
import cn.sylatec.medicinehelper.model.UnActive;
import cn.sylatec.medicinehelper.model.WxPrepayResult;
import cn.sylatec.medicinehelper.module.wechat.WeChatHelper;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.LoadingDialogUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 激活码页面
 */
public class ActivationCodeActivity extends BaseBackActivity implements
        ActiveCallbacks.ActiveStatusListener, ActiveListFragment.OnCodeSelectListener {

    private ToolbarHelper toolbarWidget;
    /**
     * First four characters of the stored code as an int, or 0 while no code has been loaded; it
     * is also passed to ActiveInfoFragment.
     */
    private int currentCodePrefix = 0;
    /**
     * Prepay order id from the last requestWxPrepay reply, read by recheckPayment and cleared when
     * the user declines to recheck; null or empty means there is nothing to check.
     */
    private String prepayId = null;
    /**
     * Key under which all analytics for this screen are logged.
     */
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        activity = this;
        pageName = "upgrade";
        initToolbar();
        initViews();
        // 显示输入激活码页面
        if (2 == getIntent().getIntExtra("open_active_type", 1)) {
            showFragment(3);
        } else {
            checkActiveStatus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent below reads the new extras rather than the
        // ones that first launched the activity.
        setIntent(intent);
        // 显示输入激活码页面
        if (2 == getIntent().getIntExtra("open_active_type", 1)) {
            showFragment(3);
        } else {
            checkActiveStatus();
        }
    }

    /**
     * 设置标题栏
     */
    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarWidget = new ToolbarHelper(this, 14) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onAddClick() {
                super.onAddClick();
                AnalyticsUtil.logEvent(activity, pageName, "click_add_code");
                showFragment(3);
            }
        };
        toolbarWidget.setMenuItemText(0, getString(R.string.pro_manage));
        toolbarWidget.setMenuItemText(3, getString(R.string.str_add));
        toolbarWidget.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(toolbar, toolbarWidget);
    }

    // 取当前激活码的前四位数字
    private void loadCurrentCodePrefix() {
        // Example: a code starting "0157" gives 157. The first four characters must be digits, or
        // parseInt throws NumberFormatException. An empty code or one shorter than four characters
        // leaves the field at the value it already held (0 at first).
        String activeCode = MyApplication.activeManager.getActiveCode();
        if (!TextUtils.isEmpty(activeCode) && activeCode.length() >= 4) {
            currentCodePrefix = Integer.parseInt(activeCode.substring(0, 4));
        }
    }

    /**
     * 检查激活码状态 1. 有激活码且在有效期内 -> 显示激活码信息 2.
     * 无激活码 -> 请求激活码，显示对应页面
     */
    private void checkActiveStatus() {
        loadCurrentCodePrefix();
        // A prefix of 0, from no code or a code starting "0000", counts as no code and triggers a
        // server fetch. A positive prefix shows the info page only when the stored code is still
        // valid.
        if (0 < currentCodePrefix) { // 有激活码时
            if (MyApplication.activeManager.isActiveValid()) {
                // 显示激活码信息页面
                showFragment(2);
            }
        } else {
            fetchActiveCodes();
        }
    }

    /**
     * 显示不同功能的fragment
     */
    public void showFragment(int type) {
        showFragment(type, null);
    }

    /**
     * Type 3 is the add page, 1 the list built from activeCodes and 2 the current-code page. Any
     * other value leaves the fragment unchanged, and the save icon is shown only for the list.
     */
    public void showFragment(int type, ArrayList<Active> activeCodes) {
        if (type == 3) {
            // 显示输入激活码页面
            toolbarWidget.setSaveIconVisibility(View.GONE);
            FragmentUtil.replace(this, R.id.activation_code_fragment,
                    new AddActiveFragment());
        } else if (type == 1) {
            // 显示激活码选择页面
            toolbarWidget.setSaveIconVisibility(View.VISIBLE);
            FragmentUtil.replace(this, R.id.activation_code_fragment,
                    ActiveListFragment.newInstance(activeCodes, this));
        } else if (type == 2) {
            // 显示当前激活码页面
            toolbarWidget.setSaveIconVisibility(View.GONE);
            FragmentUtil.replace(this, R.id.activation_code_fragment,
                    ActiveInfoFragment.newInstance(currentCodePrefix));
        }
    }


    /**
     * 请求激活码信息并显示对应页面
     */
    private void fetchActiveCodes() {
        // loadingDialog is held in an inherited field and dismissed in both callbacks below.
        loadingDialog = LoadingDialogUtil.show(this);
        Call<JsonObject> call = ApiClient
                .getApi(ApiConfig.getBaseUrl())
                .activeCodes(RequestParams.commonParams());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response != null) {
                    JsonObject res = response.body();
                    JsonElement activeCodesData = null;
                    if (res != null) {
                        activeCodesData = res.get("active_codes");
                    }
                    SearchActive searchActive = null;
                    // The body is parsed into SearchActive only when active_codes is a JSON array;
                    // a missing, null or non-array value sends the user to the add-code page
                    // instead.
                    if (activeCodesData != null && !activeCodesData.isJsonNull()
                            && activeCodesData.isJsonArray()) {
                        searchActive = new Gson().fromJson(res.toString(), SearchActive.class);
                        if (searchActive != null && searchActive.isSuccess()) {
                            // The server reports an active code, so the active state is set to 1
                            // and the code, type and date are saved before the current-code page
                            // is shown.
                            if (searchActive.have_active) {
                                MyApplication.appConfig
                                        .setActiveState(1);
                                MyApplication.activeManager.saveActive(
                                        searchActive.current_code,
                                        searchActive.code_type,
                                        searchActive.date);
                                showFragment(2); // 显示当前激活码页面
                            } else {
                                // An IllegalStateException thrown while replacing the fragment in
                                // this late callback is caught and ignored, so the reply does not
                                // crash the activity.
                                try {
                                    if (searchActive.active_codes != null
                                            && !searchActive.active_codes
                                            .isEmpty()) {
                                        showFragment(1,
                                                searchActive.active_codes); // 显示激活码列表页面
                                    } else {
                                        showFragment(3);
                                    }
                                } catch (IllegalStateException e) {
                                }
                            }
                        } else {
                            // An unsuccessful reply only reacts when the token has expired,
                            // showing a toast and logging in again; other failures show nothing.
                            if (searchActive != null
                                    && searchActive.tokenExpire()) {
                                ToastUtil.showMessage(ActivationCodeActivity.this,
                                        R.string.login_expire);
                                relogin();
                            }
                        }
                    } else {
                        try {
                            showFragment(3);
                        } catch (IllegalStateException e) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.showNetworkError(ActivationCodeActivity.this);
            }
        });
    }

    /**
     * 收到 UnActive 事件时重新请求激活码 EventBus onEvent
     */
    @Subscribe
    public void onEvent(UnActive unActive) {
        // An UnActive event makes the screen ask the server again, so the page shown follows the
        // new code state.
        fetchActiveCodes();
    }

    @Override
    protected void onBuyClick() {
        startWeixinPurchase();
    }

    /**
     * 淘宝购买
     */
    public void openTaobaoPurchase() {
        AnalyticsUtil.logEvent(this, pageName, "buy_via_tb");
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", getString(R.string.buy_active));
        intent.putExtra("url", getString(R.string.buy_active_code_prompt));
        startActivity(intent);
    }

    /**
     * 微信购买激活码功能
     */
    public void startWeixinPurchase() {
        // When the user is not logged in and WeChatHelper.shouldRedirect agrees,
        // FontScaleUtil.start is called instead of starting a payment.
        if (!MyApplication.appConfig.isLoggedIn()
                && WeChatHelper.shouldRedirect(this)) {
            FontScaleUtil.start(activity, "", "");
        } else {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
            if (!api.isWXAppInstalled()) {
                ToastUtil.showShort(this, R.string.buy_error_install_weixin);
            } else {
                // The installed client's supported API level is compared against a fixed minimum;
                // a lower level shows the update-WeChat toast and stops.
                boolean support = api.getWXAppSupportAPI() >= 570425345;
                if (!support) {
                    ToastUtil.showShort(this, R.string.buy_error_update_weixin);
                } else { // 请求预支付订单
                    AnalyticsUtil.logEvent(this, pageName, "buy_via_wx");
                    // Product type "1" is requested, the same type that recheckPayment later sends
                    // when it queries the result.
                    requestWxPrepay("1");
                }
            }
        }
    }

    /**
     * 请求服务器预支付订单(type为购买的商品类型)
     */
    private void requestWxPrepay(String type) {
        // Not cancellable, so the user waits until the prepay reply or failure dismisses it.
        final ProgressDialog progressDialog = LoadingDialogUtil.create(this,
                getString(R.string.buy_init_weixin_pay));
        progressDialog.setMessage(getString(R.string.buy_init_weixin_pay));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiService service = ApiClient
                .getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);

        Map<String, String> params = RequestParams.commonParams();
        params.put("type", type);
        Call<WxPrepayResult> call = service.wxPrepay(params);

        call.enqueue(new Callback<WxPrepayResult>() {
            @Override
            public void onResponse(Call<WxPrepayResult> call,
                                   Response<WxPrepayResult> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    WxPrepayResult result = response.body();
                    if (result != null) {
                        // prepayId is stored before registerApp, so a later recheck has the order
                        // id even if payment is never launched.
                        prepayId = result.prepayid;
                        IWXAPI api = WXAPIFactory.createWXAPI(
                                ActivationCodeActivity.this, "WECHAT_APP_ID_PLACEHOLDER");
                        boolean registind = api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
                        // Payment is launched only when registration succeeds, with every request
                        // field copied from the server's prepay reply.
                        if (registind) {
                            // 调起支付
                            PayReq req = new PayReq();
                            req.appId = result.appId;
                            req.partnerId = result.partnerId;
                            req.prepayId = result.prepayid;
                            req.nonceStr = result.nonceStr;
                            req.timeStamp = result.timeStamp;
                            req.packageValue = result.packageValue;
                            req.sign = result.sign;
                            api.sendReq(req); // 拉起微信支付
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<WxPrepayResult> call, Throwable throwable) {
                // A network failure only closes the dialog, without any message.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 重新检查付款结果
     */
    private void recheckPayment() {
        // Nothing is queried when no prepay id is held. Type "1" matches the type used in
        // requestWxPrepay.
        if (!TextUtils.isEmpty(prepayId))
            checkPayResult("1", prepayId);
    }

    /**
     * 检测付款结果
     */
    private void checkPayResult(String type, String prepayid) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.buy_result_check));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiService service = ApiClient
                .getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);
        Map<String, String> params = RequestParams.commonParams();
        params.put("type", type);
        params.put("prepayid", prepayid);
        Call<PayBean> call = service.payResult(params);
        call.enqueue(new Callback<PayBean>() {
            @Override
            public void onResponse(Call<PayBean> call, Response<PayBean> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    PayBean bean = response.body();
                    // Both success and paySuccess must be true. The code is saved and the status
                    // rechecked only when the reply also carries a non-empty code and expiry date.
                    if (bean != null && bean.success && bean.paySuccess) {
                        ToastUtil.showShortText(ActivationCodeActivity.this, getString(R.string.buy_success));
                        if (!TextUtils.isEmpty(bean.active_code)
                                && !TextUtils.isEmpty(bean.expire_date)) {
                            MyApplication.activeManager.saveActiveCode(bean.active_code,
                                    bean.expire_date);
                            checkActiveStatus();
                        }
                    } else {
                        // Any other reply offers a retry, which queries again with the same
                        // prepayId, or giving up, which clears prepayId so later ERR_OK events
                        // skip the query.
                        new AlertDialog.Builder(ActivationCodeActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.pay_result_refresh)
                                .setPositiveButton(R.string.pay_result_positive,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                recheckPayment();
                                            }
                                        })
                                .setNegativeButton(R.string.pay_result_negative,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                prepayId = null;
                                            }
                                        })
                                .create().show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PayBean> call, Throwable throwable) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 微信支付结果 EventBus onEvent
     */
    @Subscribe
    public void onEvent(BaseResp resp) {
        // Only ERR_OK queries the server for the new code. The cancel and communication errors
        // just show a toast, and other codes are ignored.
        if (null != resp) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    ToastUtil.showShort(this, R.string.buy_success);
                    // 检查返回激活码
                    recheckPayment();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtil.showShort(this, R.string.buy_cancel);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    ToastUtil.showShort(this, R.string.buy_fail);
                    break;
                default:
                    break;
            }
        }
    }

    // 统计数据 - 页面打开
    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onStop, so each resume/stop pair is counted as one
        // view.
        AnalyticsUtil.onPageStart(this, pageName);
    }

    // 统计数据 - 页面关闭
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    @Override
    public void onRetryCheck() {
        // Fragments call these three listener methods to rerun the status check or start either
        // purchase path.
        checkActiveStatus();
    }

    @Override
    public void onBuyTaobao() {
        openTaobaoPurchase();
    }

    @Override
    public void onBuyWeixin() {
        startWeixinPurchase();
    }
}
