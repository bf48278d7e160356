/*
 * Shows the signed-in user's professional-edition subscription and lets them buy or renew it. On
 * creation it fills the header from the name and avatar cached in MyApplication, then starts two
 * independent requests: one for subscription status and one for the yearly price. The status
 * result picks the expiry text, the member badge and whether the renew row or the upgrade row is
 * visible. Both results meet in buttonFormat and priceText, so the upgrade label comes out right
 * whichever response arrives first. Purchases go through BuyChooseDialog callbacks to an Alipay
 * order or a WeChat order, and a reported success reloads status with the extension dialog
 * enabled.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.payment.alipay.AlipayCallback;
import cn.sylatec.payment.alipay.AlipayClient;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.dialog.BuyChooseDialog;
import cn.sylatec.medicinehelper.api.ApiService;
import cn.sylatec.medicinehelper.model.ActivePro;
import cn.sylatec.medicinehelper.model.CommonResults;
import cn.sylatec.medicinehelper.model.PrepayOrder;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.ImageTransforms;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.ProgressDialogs;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import com.bumptech.glide.g_2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import rx.l;

public class ProEditionActivity extends BaseActivity2 implements View.OnClickListener,
        BuyChooseDialog.BuyChooseListener {

    private TextView nameView;
    private TextView expireDateView;
    private TextView upgradeView;
    private LinearLayout renewLayout;
    private LinearLayout upgradeLayout;

    /**
     * Becomes -1 only in updateProStatus, after a failed status response with error code 20003 and
     * a message, and is never set back in this class. While it is -1, showBuyDialog shows
     * accountErrorMessage instead of the purchase dialog.
     */
    private int accountStatus = 0;
    private String accountErrorMessage = "";

    /**
     * Set once a WeChat PayReq has been sent from this screen; onEvent reloads status after a
     * WeChat success only when this is true.
     */
    private boolean wxPayPending = false;

    /**
     * Yearly price taken from the price response; it stays 0 until that response arrives and is
     * passed to BuyChooseDialog as it stands.
     */
    private int price;
    /**
     * Text put into the button format; reset to this placeholder when the price request fails.
     */
    private String priceText = "暂未获取到价格";
    /**
     * The %s format chosen by the latest status result; it stays empty until then, which tells the
     * price callbacks not to render the button yet.
     */
    private String buttonFormat = "";

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ProEditionActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_edition);

        // Screen key passed to every Analytics.track call on this page.
        pageName = "subscribe_pro";

        // Views are bound before listeners are attached and before either request starts, because
        // the callbacks write to nameView, expireDateView and the two layouts.
        initToolbar();
        initViews();
        initData();

        renewLayout.setOnClickListener(this);
        findViewById(R.id.ll_pro_upgrade).setOnClickListener(this);
        findViewById(R.id.rl_related_qa).setOnClickListener(this);

        findViewById(R.id.tv_privilege_1).setOnClickListener(this);
        findViewById(R.id.tv_privilege_2).setOnClickListener(this);
        findViewById(R.id.tv_privilege_3).setOnClickListener(this);
        findViewById(R.id.tv_privilege_4).setOnClickListener(this);
        findViewById(R.id.tv_privilege_5).setOnClickListener(this);
        findViewById(R.id.tv_privilege_6).setOnClickListener(this);

        // false, because a plain visit must not show the purchase-success dialog; only payment
        // success paths pass true.
        loadProStatus(false);
        // Runs alongside the status request, and either one may finish first.
        loadPrice();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.addItem(0, getString(R.string.pro_manage));
        super.setToolbar(toolbar, toolbarHelper);
    }

    private void initViews() {
        ImageView avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        expireDateView = (TextView) findViewById(R.id.tv_expire_date);
        renewLayout = (LinearLayout) findViewById(R.id.ll_renew);
        upgradeLayout = (LinearLayout) findViewById(R.id.ll_pro_upgrade);
        upgradeView = (TextView) findViewById(R.id.tv_upgrade);

        // 默认情况下不显示升级按钮，需要先判断用户VIP会员状态
        upgradeLayout.setVisibility(View.GONE);

        // Prefers the SSO nickname and falls back to the username when the nickname is null or
        // empty.
        String nameSSO = MyApplication.nickname;
        if (!TextUtils.isEmpty(nameSSO)) {
            nameView.setText(nameSSO);
        } else {
            nameView.setText(MyApplication.username);
        }

        String avatar = MyApplication.avatarUrl;
        if (!TextUtils.isEmpty(avatar)) {
            // The avatar is loaded with ImageTransforms.AvatarTransformation only when a URL is
            // cached; otherwise the image from the layout stays.
            g_2.b(context).a(avatar).a(new com.bumptech.glide.load.resource.bitmap.d[]{
                    new ImageTransforms.AvatarTransformation(context, "ProEditionActivity")})
                    .a(avatarView);
        }
    }

    /**
     * A token-expired result goes to re-login, and any other result goes to updateProStatus.
     * showExtendedDialog is passed through so the success dialog appears only after a payment.
     */
    private void loadProStatus(final boolean showExtendedDialog) {
        l subscriber = new l<CommonResults<ActivePro>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                //网络错误
                ToastUtil.showNetworkError(context);
                // On a network error the label, the button and the stored status (0) all fall back
                // to not activated.
                expireDateView.setText("未开通专业版");
                updateUpgradeButton(true, "立即开通(%s)", 0);
                MyApplication.userPrefs.saveProStatus(MyApplication.username, 0);
            }

            @Override
            public void onNext(CommonResults<ActivePro> results) {
                handleProStatus(results);
            }

            public void handleProStatus(CommonResults<ActivePro> results) {
                // Token expiry is checked first so that an expired session goes to login instead
                // of being shown as not activated.
                if (results != null && results.tokenExpire()) {
                    logoutAndLogin();
                } else {
                    updateProStatus(results, showExtendedDialog);
                }
            }
        };

        // Common params are the base of every request here; the order requests add productType on
        // top.
        Map<String, String> params = RequestParams.getCommonParams(context);
        ApiService.getInstance().getProStatus(subscriber, params);
    }

    /**
     * Clears the stored session and opens the login screen; this activity is not finished.
     */
    private void logoutAndLogin() {
        UserSession.getInstance(context).clear();
        SSOLoginActivity.start(context);
    }

    private void loadPrice() {
        l subscriber = new l<CommonResults<ActivePro>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                priceText = "暂未获取到价格";
                // Re-renders only once a status result has set buttonFormat; otherwise
                // updateUpgradeButton renders later with the priceText stored here.
                if (!TextUtils.isEmpty(buttonFormat)) {
                    updateButtonText();
                }
            }

            @Override
            public void onNext(CommonResults<ActivePro> results) {
                handlePriceResult(results);
            }

            public void handlePriceResult(CommonResults<ActivePro> results) {
                // A non-null result that is neither token-expired nor valid is ignored, so price
                // and the label keep their values.
                if (results != null && results.tokenExpire()) {
                    logoutAndLogin();
                } else if (results != null && results.resultsValid()) {
                    // Only the first item is read. For example, proPrice 98 gives priceText "98.00
                    // / 年". A null first item leaves price unchanged but still re-renders.
                    ActivePro activePro = results.results.items.get(0);
                    if (activePro != null) {
                        price = activePro.proPrice;
                        priceText = String.format("%s.00 / 年", String.valueOf(price));
                    }
                    if (!TextUtils.isEmpty(buttonFormat)) {
                        updateButtonText();
                    }
                }
            }
        };

        Map<String, String> params = RequestParams.getCommonParams(context);
        ApiService.getInstance().getPrice(subscriber, params);
    }

    /**
     * Maps the status result to a label, a button state and a stored status. Stored values are 1
     * for any active account, 0 for not activated or a failure, and -1 for the 20003 account
     * error. The badge argument is separate: 1 for active and unexpired, 2 for active but expired
     * or without a date, 0 otherwise.
     */
    private void updateProStatus(CommonResults<ActivePro> results, boolean showExtendedDialog) {
        String expireDateText = "未开通专业版";
        if (results != null && results.resultsValid()) {
            ActivePro activePro = results.results.items.get(0);
            if (activePro != null) {
                if (activePro.isActive) {
                    // Shown for any active account when requested, before the expiry check, so it
                    // also appears when the returned date has already passed.
                    if (showExtendedDialog) showExtendedDialog();
                    if (!TextUtils.isEmpty(activePro.expireDate)) {
                        // Starts as true, so a date that DateUtil.parse cannot read is treated as
                        // expired.
                        boolean expire = true;
                        Date expireDate = DateUtil.parse(activePro.expireDate);
                        if (expireDate != null) {
                            long expireTime = expireDate.getTime();
                            long now = System.currentTimeMillis();
                            if (expireTime > now) {
                                expire = false;
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(expireTime);
                                int year = calendar.get(Calendar.YEAR);
                                // Calendar.MONTH is zero-based, hence the +1; a MONTH of 0 with
                                // day 5 in year Y gives "有效期  Y 年 1 月 5 日".
                                int month = calendar.get(Calendar.MONTH) + 1;
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                expireDateText = String.format(Locale.CHINA, "有效期  %s 年 %s 月 %s 日", year, month, day);
                            }
                        }
                        if (expire) {
                            expireDateText = "已到期";
                            updateUpgradeButton(true, "续费升级（%s）", 2);
                        } else {
                            updateUpgradeButton(false, "", 1);
                        }
                        // The raw server string is saved even when it is past or cannot be parsed.
                        MyApplication.userPrefs.saveProExpireDate(MyApplication.username, activePro.expireDate);
                    } else {
                        expireDateText = "已到期";
                        updateUpgradeButton(true, "续费升级（%s）", 2);
                    }
                    // Saved as 1 even when expired; only the badge and button distinguish the
                    // expired case.
                    MyApplication.userPrefs.saveProStatus(MyApplication.username, 1);
                } else {
                    expireDateText = "未开通专业版";
                    updateUpgradeButton(true, "立即开通(%s)", 0);
                    MyApplication.userPrefs.saveProStatus(MyApplication.username, 0);
                }
            } else {
                expireDateText = "未开通专业版";
                updateUpgradeButton(true, "立即开通(%s)", 0);
                MyApplication.userPrefs.saveProStatus(MyApplication.username, 0);
            }
        } else if (results != null && !results.success && results.errorCode == 20003
                && !TextUtils.isEmpty(results.message)) {
            // Error 20003 with a message marks the account as abnormal: it is stored as -1 and
            // remembered so that tapping buy shows the message. The button still uses badge state
            // 0.
            expireDateText = "未开通专业版";
            updateUpgradeButton(true, "立即开通(%s)", 0);
            accountStatus = -1;
            accountErrorMessage = results.message;
            MyApplication.userPrefs.saveProStatus(MyApplication.username, -1);
        } else {
            expireDateText = "未开通专业版";
            updateUpgradeButton(true, "立即开通(%s)", 0);
            MyApplication.userPrefs.saveProStatus(MyApplication.username, 0);
        }

        expireDateView.setText(expireDateText);
    }

    /**
     * proStatus picks the badge: 1 shows the member icon and the renew row, 2 shows the grey icon,
     * and any other value clears the icon. showUpgrade then either shows the upgrade row with a
     * rendered label or hides it, and swaps the privilege header text.
     */
    private void updateUpgradeButton(boolean showUpgrade, String format, int proStatus) {
        // Stored so that a later price result can re-render with the same format.
        buttonFormat = format;
        switch (proStatus) {
            case 1:
                nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat
                        .getDrawable(context, R.drawable.small_member), null);
                // The renew row is made visible only here, and the showUpgrade branch hides it
                // again, so it stays visible only for the call (false, "", 1).
                renewLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat
                        .getDrawable(context, R.drawable.grey_member), null);
                break;
            default:
                nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
        }
        if (showUpgrade) {
            renewLayout.setVisibility(View.GONE);
            // Uses the current priceText, so the placeholder shows until loadPrice re-renders.
            updateButtonText();
            upgradeLayout.setVisibility(View.VISIBLE);
            TextView tipView = (TextView) findViewById(R.id.tv_privilege);
            tipView.setText(getString(R.string.member_privilege));
        } else {
            // A hidden upgrade row matches the default set in initViews.
            upgradeLayout.setVisibility(View.GONE);
            TextView tipView = (TextView) findViewById(R.id.tv_privilege);
            tipView.setText(getString(R.string.my_privilege));
        }

    }

    /**
     * Example: format "立即开通(%s)" with priceText "98.00 / 年" gives "立即开通(98.00 / 年)". An empty
     * format gives an empty label.
     */
    private void updateButtonText() {
        String buttonText = String.format(buttonFormat, priceText);
        upgradeView.setText(buttonText);
    }

    /**
     * Requests an order for productType 0 and passes the trimmed paramStr from the first item to
     * Alipay; an empty paramStr ends without any message.
     */
    private void requestPrepayOrder() {
        l subscriber = new l<CommonResults<PrepayOrder>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.show(context, "未获取到订单，请稍后重试");
            }

            @Override
            public void onNext(CommonResults<PrepayOrder> results) {
                handleOrderResult(results);
            }

            public void handleOrderResult(CommonResults<PrepayOrder> results) {
                if (results != null && results.tokenExpire()) {
                    logoutAndLogin();
                } else if (results != null && results.resultsValid()) {
                    String paramStr = results.results.items.get(0).paramStr;
                    if (!TextUtils.isEmpty(paramStr)) {
                        payWithAlipay(paramStr.trim());
                    }
                } else {
                    ToastUtil.show(context, "获取订单错误，请稍后重试");
                }
            }
        };

        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("productType", "0");
        // The order from this endpoint is paid through AlipayClient in payWithAlipay.
        ApiService.getInstance().getTaobaoOrder(subscriber, params);
    }

    /**
     * No network check happens here; showBuyDialog has already checked before the choice dialog
     * opened.
     */
    private void buyViaTaobao() {
        Analytics.track(this, pageName, "buy_via_tb");
        requestPrepayOrder();
    }

    /**
     * On success, status is reloaded with true so the extension dialog shows for an active
     * account. A pending result only shows a toast and does not reload.
     */
    private void payWithAlipay(String paramStr) {
        AlipayClient alipayClient = new AlipayClient(this, paramStr);
        alipayClient.pay(new AlipayCallback() {
            @Override
            public void onSuccess() {
                loadProStatus(true);
                ToastUtil.show(context, "支付成功");
            }

            @Override
            public void onFailure(String msg) {
                ToastUtil.showError(context, "支付失败:" + msg);
            }

            @Override
            public void onPending() {
                ToastUtil.show(context, "支付结果确认中");
            }
        });
    }

    /**
     * Payment proceeds only if WeChat is installed and its reported API level reaches the constant
     * below; otherwise a toast asks the user to install or update.
     */
    private void buyViaWeChat() {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        boolean isPaySupported = api.isWXAppInstalled();

        if (!isPaySupported) {
            ToastUtil.show(context, R.string.buy_error_install_weixin);
        } else {
            int wxSdkVersion = api.getWXAppSupportAPI();
            boolean supported = wxSdkVersion >= 0x22000001;
            if (!supported) {
                ToastUtil.show(context, R.string.buy_error_update_weixin);
            } else {
                Analytics.track(this, pageName, "buy_via_wx");
                requestWeChatOrder();
            }
        }
    }

    private void requestWeChatOrder() {

        // The dialog cannot be cancelled, so it blocks the screen until the order request ends;
        // both onError and the result handler dismiss it.
        final ProgressDialog progress = ProgressDialogs.create(context, getString(R.string.buy_init_weixin_pay));
        progress.setMessage(getString(R.string.buy_init_weixin_pay));
        progress.setCancelable(false);
        progress.show();

        l subscriber = new l<CommonResults<PrepayOrder>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // An order error only closes the dialog and shows no message.
                if (progress.isShowing()) progress.dismiss();
            }

            @Override
            public void onNext(CommonResults<PrepayOrder> prepayOrderCommonResults) {
                handleWeChatOrderResult(prepayOrderCommonResults);
            }

            public void handleWeChatOrderResult(CommonResults<PrepayOrder> prepayOrderCommonResults) {
                // Dismissed first, so the dialog closes whatever the result.
                if (progress.isShowing()) progress.dismiss();
                if (prepayOrderCommonResults != null && prepayOrderCommonResults.tokenExpire()) {
                    logoutAndLogin();
                } else {
                    launchWeChatPay(prepayOrderCommonResults);
                }
            }
        };

        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("productType", "0");
        ApiService.getInstance().getWeChatOrder(subscriber, params);
    }

    /**
     * An invalid result, a null first item or a failed registration all end without a message.
     * Otherwise the order fields are copied one by one into a PayReq.
     */
    private void launchWeChatPay(CommonResults<PrepayOrder> prepayOrderCommonResults) {
        if (prepayOrderCommonResults != null && prepayOrderCommonResults.resultsValid()) {
            PrepayOrder prepayOrderResult = prepayOrderCommonResults.results.items.get(0);
            if (prepayOrderResult != null) {
                IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                boolean registered = api.registerApp("YOUR_WECHAT_APP_ID");
                if (registered) {
                    PayReq request = new PayReq();
                    request.appId = prepayOrderResult.appId;
                    request.partnerId = prepayOrderResult.partnerId;
                    request.prepayId = prepayOrderResult.prepayid;
                    request.nonceStr = prepayOrderResult.nonceStr;
                    request.timeStamp = prepayOrderResult.timeStamp;
                    request.packageValue = prepayOrderResult.packageValue;
                    request.sign = prepayOrderResult.sign;
                    api.sendReq(request);
                    // Set only after sendReq, so onEvent reloads status only for payments started
                    // from this screen.
                    wxPayPending = true;
                }
            }
        }
    }

    @Subscribe
    public void onEvent(BaseResp resp) {
        if (resp != null) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtil.show(context, R.string.buy_cancel);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    ToastUtil.show(context, R.string.buy_fail);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    ToastUtil.show(context, R.string.buy_success);
                    // The success toast shows for any ERR_OK response, but status reloads only if
                    // a payment was sent from here.
                    if (wxPayPending) {
                        loadProStatus(true);
                    }
                    break;
            }
        }
    }

    /**
     * Shown from updateProStatus when a reload after payment finds an active account.
     */
    private void showExtendedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("购买成功");
        builder.setMessage("您的专业版使用期限已自动延长");
        builder.setCancelable(true);
        builder.create().show();
    }

    @Override
    public void onWeChatPayClick() {
        buyViaWeChat();
    }

    @Override
    public void onTaobaoBuyClick() {
        buyViaTaobao();
    }

    @Override
    public void onClick(View view) {
        // Renew and upgrade both open the purchase dialog; the flag changes only which analytics
        // event is logged.
        switch (view.getId()) {
            case R.id.ll_renew:
                showBuyDialog(false);
                break;
            case R.id.ll_pro_upgrade:
                showBuyDialog(true);
                break;
            case R.id.rl_related_qa:
                Analytics.track(context, pageName, "open_related_qa");
                startActivity(ProRelatedQAActivity.createIntent(context));
                break;

            // Each privilege row logs its own event and opens the detail screen with a zero-based
            // index from 0 to 5.
            case R.id.tv_privilege_1:
                Analytics.track(context, pageName, "priority_pregnant");
                startActivity(PrivilegeDetailActivity.createIntent(context, 0));
                break;
            case R.id.tv_privilege_2:
                Analytics.track(context, pageName, "priority_clincal");
                startActivity(PrivilegeDetailActivity.createIntent(context, 1));
                break;
            case R.id.tv_privilege_3:
                Analytics.track(context, pageName, "priority_guide");
                startActivity(PrivilegeDetailActivity.createIntent(context, 2));
                break;
            case R.id.tv_privilege_4:
                Analytics.track(context, pageName, "priority_professionalMark");
                startActivity(PrivilegeDetailActivity.createIntent(context, 3));
                break;
            case R.id.tv_privilege_5:
                Analytics.track(context, pageName, "priority_collection");
                startActivity(PrivilegeDetailActivity.createIntent(context, 4));
                break;
            case R.id.tv_privilege_6:
                Analytics.track(context, pageName, "priority_multiDevice");
                startActivity(PrivilegeDetailActivity.createIntent(context, 5));
                break;
        }
    }

    /**
     * An account error takes priority over the network check, and either one blocks the dialog.
     * The price passed in is still 0 if the price request has not succeeded.
     */
    private void showBuyDialog(boolean isNewBuy) {
        if (accountStatus == -1
                && !TextUtils.isEmpty(accountErrorMessage)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("账号异常");
            builder.setMessage(accountErrorMessage);
            builder.setCancelable(true);
            builder.create().show();
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.showNetworkError(context);
        } else {
            if (isNewBuy) {
                Analytics.track(context, pageName, "open_pro");
            } else {
                Analytics.track(context, pageName, "renew_pro");
            }
            FragmentUtil.show(this, BuyChooseDialog.newInstance(price), "BuyChooseDialog");
        }
    }
}
