/*
 * Binds a WeChat identity to the account already signed in on this device. onCreate checks the
 * login state and starts WeChat authorization. The SDK's SendAuth.Resp arrives in onEvent as a
 * sticky EventBus event once onStart has registered the activity. A successful authorization code
 * is exchanged for an access token and openId, which bindAccount sends to the account service
 * together with the current username and device identifiers. Every branch of the flow ends in
 * finishWithSuccess or finishWithFailure, which report the outcome both as an SSOResultEvent and
 * as the activity result.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.SSOWechatService;
import cn.sylatec.sso.v2.event.SSOResultEvent;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.WechatOauthBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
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

public class SSOWeChatBindActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no logged-in user there is no account to bind to, so WeChat is never opened;
        // finishWithFailure still posts a cancelled SSOResultEvent so listeners are not left
        // waiting.
        if (DeviceInfo.isLoggedIn(this)) {
            // The authorization reply is not returned here; it comes back later through onEvent.
            WeChatHelper.registerWechatApp(this);
            WeChatHelper.sendWechatAuth(this);
        } else {
            ToastUtils.showShortToast(this, "未登录");
            finishWithFailure();
        }
    }

    /**
     * Being sticky, a reply posted while this activity was stopped, for example while the WeChat
     * app was in front, is delivered as soon as onStart registers again.
     */
    @Subscribe(sticky = true)
    public void onEvent(SendAuth.Resp data) {
        // Cancel, deny and ban each show their own message before failing; any other error code
        // fails without a message.
        switch (data.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 取消授权
                ToastUtils.showErrorToastRes(this, Res.StringIds.sso_wx_errcode_cancel);
                finishWithFailure();
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 拒绝授权
                ToastUtils.showErrorToastRes(this, Res.StringIds.sso_wx_errcode_deny);
                finishWithFailure();
                break;

            case BaseResp.ErrCode.ERR_BAN:
                // 微信被封
                ToastUtils.showErrorToastRes(this, Res.StringIds.sso_wx_errcode_ban);
                finishWithFailure();
                break;

            case BaseResp.ErrCode.ERR_OK:
                // 授权成功
                String accessCode = data.code;
                // An ERR_OK reply without a code cannot be exchanged for a token, so it is treated
                // as a failure.
                if (! TextUtils.isEmpty(accessCode)) {
                    requestAccessToken(this, accessCode);
                } else {
                    finishWithFailure();
                }
                break;

            default:
                finishWithFailure();
                break;
        }
        // 移除已处理的粘性事件
        EventBus.getDefault().removeStickyEvent(data);
    }

    /**
     * Trades the authorization code for a WeChat access token, using the client id and secret held
     * by UserSession. A usable token continues to bindAccount; a non-2xx reply, a null body or an
     * empty token fails without a message.
     */
    private void requestAccessToken(Context context, String accessCode) {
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

                        // The loading dialog is dismissed first in both callbacks, so it never
                        // outlives the request whichever way it ends.
                        if (response.isSuccessful()) {
                            WechatOauthBean oauthBean = response.body();
                            if (oauthBean != null && ! TextUtils.isEmpty(oauthBean.accessToken)) {
                                bindAccount(context, oauthBean.accessToken, oauthBean.openId);
                            } else {
                                finishWithFailure();
                            }
                        } else {
                            finishWithFailure();
                        }

                    }

                    @Override
                    public void onFailure(Call<WechatOauthBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        // A transport failure shows the network error string before failing.
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        finishWithFailure();
                    }
                });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lives only between onStart and onStop; the sticky delivery on onEvent
        // covers replies posted in between.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 绑定已有账号
     */
    private void bindAccount(final Context context, String accessToken, String openId) {
        // The token and openId travel twice: in the params map handed to ApiFactory and as
        // bindWechat arguments, next to the username and two device identifiers read from
        // DeviceInfo.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_login), fragmentManager);

        // base parms
        String username = DeviceInfo.getUsername(context);
        String deviceId = DeviceInfo.getDeviceIdOrEmpty(context);
        String token = DeviceInfo.getDeviceId(context);
        // extra params
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("openId", openId);

        ApiFactory.createAccountApiWithParams(context, params)
                .bindWechat(username, accessToken, openId, token, deviceId)
                .enqueue(new Callback<SSOBaseBean>() {
                    @Override
                    public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        // Only a 2xx reply whose body reports success counts as bound; success
                        // false shows the server's message first, and a null body or transport
                        // failure fails silently.
                        if (response.isSuccessful()) {
                            SSOBaseBean body = response.body();
                            if (body != null) {
                                if (body.success) {
                                    // success
                                    finishWithSuccess();
                                } else {
                                    // failed
                                    ToastUtils.showShortToast(context, body.message);
                                    finishWithFailure();
                                }
                            } else {
                                finishWithFailure();
                            }
                        } else {
                            finishWithFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOBaseBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        finishWithFailure();
                    }
                });
    }

    /**
     * 通知订阅者绑定成功
     */
    private void finishWithSuccess() {
        // The outcome is reported twice: as an SSOResultEvent for EventBus subscribers and as the
        // activity result for a caller that used startActivityForResult.
        EventBus.getDefault().post(new SSOResultEvent(Activity.RESULT_OK));
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Mirrors finishWithSuccess with RESULT_CANCELED, so both channels always receive some result.
     */
    private void finishWithFailure() {
        EventBus.getDefault().post(new SSOResultEvent(Activity.RESULT_CANCELED));
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
