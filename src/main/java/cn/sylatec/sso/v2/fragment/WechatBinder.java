/*
 * Binds a WeChat identity to an account the caller has just signed in, then closes the activity.
 * bindAndFinish saves the user in UserSession, shows a loading dialog and sends username,
 * accessToken and openId through the account API. The Retrofit callback dismisses the dialog. On
 * success it ends the hosting activity with RESULT_OK; otherwise it clears the session and shows a
 * toast.
 */
package cn.sylatec.sso.v2.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The last step of the WeChat pages: the account just signed in is saved to the session (the bind
 * call goes out under it) and gets the WeChat identity bound; then the activity ends with
 * RESULT_OK. A failed bind signs the account out again, shows the server's message and keeps the
 * page.
 */
final class WechatBinder {

    /**
     * Only the static bindAndFinish is used; the class is never instantiated.
     */
    private WechatBinder() {
    }

    /**
     * The fragment must be attached when this is called, since getContext and getFragmentManager
     * are read at once. Both results are captured and reused in the callbacks, even if the
     * fragment detaches before the answer arrives.
     */
    static void bindAndFinish(final Fragment fragment, final SSOUserBean user, String accessToken, String openId) {
        final Context context = fragment.getContext();
        final FragmentManager fragmentManager = fragment.getFragmentManager();
        final UserSession session = UserSession.getInstance(context);
        // The user is stored before the request is built. Because of this, each failure branch
        // below must clear the session, or a half-finished bind would leave the account signed in.
        session.saveUser(user);
        LoadingDialogFragment.showLoading(context.getString(Res.StringIds.sso_msg_loading), fragmentManager);
        // The same three values go into the factory's params map and into the bindWechat
        // arguments; keep the two in step when changing either.
        Map<String, String> params = new HashMap<>();
        params.put("username", user.username);
        params.put("accessToken", accessToken);
        params.put("openId", openId);
        ApiFactory.createAccountApiWithParams(context, params)
                .bindWechat(user.username, accessToken, openId, DeviceInfo.getDeviceId(context),
                        DeviceInfo.getDeviceIdOrEmpty(context))
                .enqueue(new Callback<SSOBaseBean>() {
                    @Override
                    public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        SSOBaseBean body = response.body();
                        // An HTTP error status or an empty body carries no server message, so a
                        // fixed bind-error string is shown instead.
                        if (!response.isSuccessful() || body == null) {
                            session.clear();
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_oauth_bind_error);
                        } else if (!body.success) {
                            // The server answered but refused the bind, so its own message text is
                            // shown.
                            session.clear();
                            ToastUtils.showSuccessToast(context, body.message);
                        } else {
                            Activity activity = fragment.getActivity();
                            // getActivity is null if the fragment was detached while the request
                            // ran. In that case the saved user stays in the session and no result
                            // is set.
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOBaseBean> call, Throwable t) {
                        // No HTTP answer at all; the saved user is dropped so it does not stay
                        // signed in after a failed bind.
                        session.clear();
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                    }
                });
    }
}
