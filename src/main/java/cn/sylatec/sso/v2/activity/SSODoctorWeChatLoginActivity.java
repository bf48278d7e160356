/*
 * Turns a WeChat OAuth "code" extra into a login. It first exchanges the code for an access token
 * through SSOWechatService, using the client id and secret held in UserSession. Then it calls the
 * account API's wechatLogin with that token and the openId. It returns RESULT_OK with a "token"
 * extra only when the server reports a bound user with a token. Every other outcome finishes with
 * no result set. A loading dialog covers each request and is dismissed at the start of each
 * callback.
 */
package cn.sylatec.sso.v2.activity;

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
import cn.sylatec.sso.v2.model.WechatOauthBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSODoctorWeChatLoginActivity extends FragmentActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra("code");
        // With no code there is nothing to exchange, so the activity closes without showing a
        // loading dialog.
        if (!TextUtils.isEmpty(code)) {
            requestWeChatToken(this, code);
        } else {
            finish();
        }
    }

    private void requestWeChatToken(final Context context, String code) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
        UserSession session = UserSession.getInstance(context);
        String clientId = session.clientId;
        String clientSecret = session.clientSecret;
        SSOWechatService.getInstance().getWechatApi().getAccessToken(clientId, clientSecret, code)
                .enqueue(new Callback<WechatOauthBean>() {
                    @Override public void onResponse(Call<WechatOauthBean> call,
                            Response<WechatOauthBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        if (response.isSuccessful()) {
                            WechatOauthBean oauthBean = response.body();
                            if (oauthBean != null) {
                                // An empty access token falls through to finish(). openId is
                                // passed on without being checked.
                                if (!TextUtils.isEmpty(oauthBean.accessToken)) {
                                    loginWithWeChat(context, oauthBean.accessToken, oauthBean.openId);
                                    return;
                                }
                            }
                        }
                        finish();
                    }

                    @Override public void onFailure(Call<WechatOauthBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        finish();
                    }
                });
    }

    private void loginWithWeChat(final Context context, String accessToken, String openId) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
        String token = DeviceInfo.getDeviceId(context);
        String deviceId = DeviceInfo.getDeviceIdOrEmpty(context);
        // accessToken and openId go both into this map, which is given to
        // createAccountApiWithParams, and into the wechatLogin arguments.
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("openId", openId);
        ApiFactory.createAccountApiWithParams(context, params)
                .wechatLogin(accessToken, openId, token, deviceId).enqueue(new Callback<SSOUserBean>() {
            @Override public void onResponse(Call<SSOUserBean> call,
                    Response<SSOUserBean> response) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                if (response.isSuccessful()) {
                    SSOUserBean userBean = response.body();
                    if (userBean != null) {
                        if (userBean.success) {
                            // A successful response with an empty token means the WeChat account
                            // is not bound yet. The activity then finishes with no result, the
                            // same as a failure.
                            if (!TextUtils.isEmpty(userBean.token)) {
                                //用户已绑定，登录成功
                                Intent intent = new Intent();
                                intent.putExtra("token", userBean.token);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                //用户未绑定
                                finish();
                            }
                            return;
                        }
                        // When success is false, the server message is shown as a short toast
                        // before the finish below. A null body skips the toast and just finishes.
                        ToastUtils.showShortToast(context, userBean.message);
                    }
                    finish();
                } else {
                    finish();
                }
            }

            @Override public void onFailure(Call<SSOUserBean> call, Throwable t) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                finish();
            }
        });
    }
}
