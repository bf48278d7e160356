/*
 * Signs a user in with WeChat. onCreate starts authorization and records a statistics click, and
 * onEvent receives the SendAuth.Resp as a sticky event. requestAccessToken trades the code for a
 * token, and checkWechatUser asks the account service whether this WeChat identity is already
 * known. The flow then logs in directly, hands over to SSOWechatSelectUserActivity when several
 * accounts are bound, or hands over to SSOWeChatRegActivity for an unknown identity. Those screens
 * and SSOCompleteActivity report back through onActivityResult. The result is set to RESULT_OK
 * only on a completed login; failures just finish, which leaves the default RESULT_CANCELED.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.SSOWechatService;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.SSOWechatCheckBean;
import cn.sylatec.sso.v2.model.WechatOauthBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.Statistics;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.WeChatHelper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSOWeChatLoginActivity extends FragmentActivity {

    /**
     * Request codes for the three child screens; onActivityResult treats all of them the same way.
     */
    private static final int REQUEST_COMPLETE = 300;
    private static final int REQUEST_REG = 600;
    private static final int REQUEST_MULTI_BOUND = 603;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No login check is made here, since the flow creates the session rather than needing one;
        // the reply comes back through onEvent.
        WeChatHelper.registerWechatApp(this);
        WeChatHelper.sendWechatAuth(this);
        Statistics.sendStatistics(this, Statistics.clickWechatLogin, Statistics.pageUserLogin);
    }


    /**
     * Sticky delivery lets a reply posted while this activity was stopped behind the WeChat app
     * reach it once onStart registers again.
     */
    @Subscribe(sticky = true)
    public void onEvent(SendAuth.Resp data) {
        // Each failure branch calls plain finish(), so the caller sees RESULT_CANCELED and no
        // SSOResultEvent is posted.
        switch (data.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 取消授权
                ToastUtils.showErrorToastRes(this, Res.StringIds.sso_wx_errcode_cancel);
                finish();
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 拒绝授权
                ToastUtils.showErrorToastRes(this, Res.StringIds.sso_wx_errcode_deny);
                finish();
                break;

            case BaseResp.ErrCode.ERR_BAN:
                // 微信被封
                ToastUtils.showErrorToastRes(this, Res.StringIds.sso_wx_errcode_ban);
                finish();
                break;

            case BaseResp.ErrCode.ERR_OK:
                // 授权成功
                String accessCode = data.code;
                if (! TextUtils.isEmpty(accessCode)) {
                    requestAccessToken(this, accessCode);
                } else {
                    finish();
                }
                break;

            default:
                finish();
                break;
        }
        // 移除已处理的粘性事件
        EventBus.getDefault().removeStickyEvent(data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Same code-for-token exchange as in binding, but a usable token continues to checkWechatUser
     * with the whole oauth bean.
     */
    private void requestAccessToken(final Context context, String accessCode) {

        final FragmentManager fragmentManager = getSupportFragmentManager();

        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);

        UserSession userSession = UserSession.getInstance(context);
        String clientId = userSession.clientId;
        String clientSecret = userSession.clientSecret;

        SSOWechatService.getInstance()
                .getWechatApi()
                .getAccessToken(clientId, clientSecret, accessCode)
                .enqueue(new Callback<WechatOauthBean>() {
                    @Override
                    public void onResponse(Call<WechatOauthBean> call, Response<WechatOauthBean> response) {

                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        if (response.isSuccessful()) {
                            WechatOauthBean oauthBean = response.body();
                            if (oauthBean != null && ! TextUtils.isEmpty(oauthBean.accessToken)) {
                                checkWechatUser(context, oauthBean);
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(Call<WechatOauthBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        // A transport failure shows the network error string and ends the flow.
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        finish();
                    }
                });

    }

    /**
     * 检测是否微信首次登录
     */
    private void checkWechatUser(final Context context, final WechatOauthBean oauthBean) {
        // Asks the server whether the WeChat identity is known and to which accounts it is bound;
        // the token and openId go both into the params map and into the checkWechat arguments.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);

        // These two values come from DeviceInfo.getDeviceId and getDeviceIdOrEmpty and are passed
        // unchanged to both checkWechat and loginWithWechat.
        String deviceId = DeviceInfo.getDeviceId(context);
        String username = DeviceInfo.getDeviceIdOrEmpty(context);
        // extra params
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", oauthBean.accessToken);
        params.put("openId", oauthBean.openId);

        ApiFactory.createAccountApiWithParams(context, params)
                .checkWechat(oauthBean.accessToken, oauthBean.openId, deviceId, username)
                .enqueue(new Callback<SSOWechatCheckBean>() {
                    @Override
                    public void onResponse(Call<SSOWechatCheckBean> call, Response<SSOWechatCheckBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        if (response.isSuccessful()) {
                            SSOWechatCheckBean body = response.body();

                            if (body != null) {
                                if (body.success) {
                                    // exists with a null or empty multiBound logs in directly, and
                                    // exists with entries opens the selection screen. For example,
                                    // two bound accounts lead to SSOWechatSelectUserActivity with
                                    // REQUEST_MULTI_BOUND. An unknown identity opens registration
                                    // with REQUEST_REG.
                                    if (body.exists) {
                                        // 1. 直接登陆
                                        if (body.multiBound == null || body.multiBound.isEmpty()) {
                                            loginWithWechat(context, oauthBean.accessToken, oauthBean.openId,
                                                    deviceId, username);
                                        } else {
                                            // 2. 多账号登陆
                                            SSOWechatSelectUserActivity.startForResult(SSOWeChatLoginActivity.this,
                                                    REQUEST_MULTI_BOUND, oauthBean.accessToken, oauthBean.openId,
                                                    body.multiBound);
                                        }
                                    } else {
                                        // 3. 注册新账号
                                        SSOWeChatRegActivity.startForResult(SSOWeChatLoginActivity.this, REQUEST_REG,
                                                oauthBean.accessToken, oauthBean.openId);
                                    }
                                } else {
                                    // success false shows the server's own message; a null body
                                    // and a non-2xx reply both fall back to the network error
                                    // string.
                                    ToastUtils.showSuccessToast(context, body.message);
                                    finish();
                                }
                            } else {
                                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                                finish();
                            }
                        } else {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(Call<SSOWechatCheckBean> call, Throwable throwable) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        finish();
                    }
                });
    }

    /**
     * 已绑定微信的账户直接登录
     */
    private void loginWithWechat(final Context context, String accessToken, String openId, String deviceId, String username) {
        // Logs in an account already bound to this WeChat identity. On success the user is saved
        // in both branches. A non-empty tempToken opens SSOCompleteActivity with REQUEST_COMPLETE,
        // and this activity stays open until it returns. Otherwise RESULT_OK is set and the
        // activity finishes at once.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);

        // extra params
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("openId", openId);

        ApiFactory.createAccountApiWithParams(context, params)
                .loginWithWechat(accessToken, openId, deviceId, username)
                .enqueue(new Callback<SSOUserBean>() {
                    @Override
                    public void onResponse(Call<SSOUserBean> call, Response<SSOUserBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        if (response.isSuccessful()) {
                            SSOUserBean body = response.body();
                            if (body != null) {
                                if (body.success) {
                                    // Here the session is saved before the completion screen runs,
                                    // so a user who leaves that screen still has a stored session,
                                    // but this activity does not report RESULT_OK.
                                    if (! TextUtils.isEmpty(body.tempToken)) {
                                        UserSession.getInstance(context).saveUser(body);
                                        // completion
                                        SSOCompleteActivity.start(SSOWeChatLoginActivity.this, REQUEST_COMPLETE,
                                                body.tempToken);
                                    } else {
                                        // save user data
                                        UserSession.getInstance(context).saveUser(body);
                                        // success
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }

                                } else {
                                    ToastUtils.showSuccessToast(context, body.message);
                                    finish();
                                }
                            } else {
                                // A successful reply with a null body shows sso_oauth_bind_error
                                // rather than the network message used elsewhere.
                                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_oauth_bind_error);
                                finish();
                            }
                        } else {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOUserBean> call, Throwable throwable) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        finish();
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unknown request codes are ignored and the activity stays open; the three known codes all
        // forward the child's result and finish.
        switch (requestCode) {
            case REQUEST_COMPLETE:
                setResultAndFinish(resultCode);
                break;

            case REQUEST_REG:
                setResultAndFinish(resultCode);
                break;

            case REQUEST_MULTI_BOUND:
                setResultAndFinish(resultCode);
                break;

            default:
                break;
        }
    }

    /**
     * Only RESULT_OK is passed on. Any other code, such as RESULT_CANCELED from a child the user
     * backed out of, finishes with the default cancelled result, so custom result codes are not
     * forwarded.
     */
    private void setResultAndFinish(int resultCode) {
        if (resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
}
