/*
 * Wraps single account calls for the host app behind small callback interfaces. Each method builds
 * a client with ApiFactory, enqueues one call and reports a boolean or a completion; enqueued
 * callbacks run on the main thread through ApiFactory's executor. queryWechatBind and logoutSso
 * read the username or the token from UserSession. fetchCaptcha writes its answer back into
 * UserSession as a flag keyed by the path.
 */
package cn.sylatec.sso.v2.api;

import android.content.Context;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOBindStatusBean;
import cn.sylatec.sso.v2.util.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Account calls that the host app makes outside the sign-in screens.
 */
public class AuthRequests {

    public interface WechatBindListener {
        void onResult(boolean boundWechat);
    }

    public interface LoginListener {
        void onResult(boolean isSuccessful);
    }

    public interface CaptchaCallback {
        void onComplete();
    }

    /**
     * Whether the signed-in account has WeChat bound. Signed out, or without an answer, it counts
     * as not bound.
     */
    public static void queryWechatBind(Context context, final WechatBindListener listener) {
        // When signed out, the listener is answered at once on the calling thread and no request
        // is made.
        final UserSession session = UserSession.getInstance(context);
        if (!session.isLoggedIn()) {
            listener.onResult(false);
            return;
        }
        ApiFactory.createAccountApi(context).queryWechatBind(session.getUsername())
                .enqueue(new Callback<SSOBindStatusBean>() {
                    @Override
                    public void onResponse(Call<SSOBindStatusBean> call, Response<SSOBindStatusBean> response) {
                        SSOBindStatusBean body = response.body();
                        // This is true only when all three hold: an HTTP 2xx, a parsed body with
                        // success set, and bound. A 2xx with an empty body counts as false.
                        listener.onResult(response.isSuccessful() && body != null && body.success && body.bound);
                    }

                    @Override
                    public void onFailure(Call<SSOBindStatusBean> call, Throwable t) {
                        listener.onResult(false);
                    }
                });
    }

    /**
     * Ends the session on the server. The local session is left to the caller.
     */
    public static void logoutSso(Context context, final LoginListener listener) {
        // The token is read before the call. The server's answer is reported, but nothing in
        // UserSession is cleared here.
        UserSession session = UserSession.getInstance(context);
        ApiFactory.createAccountApi(context)
                .logout(session.getToken(), DeviceInfo.getDeviceId(context), DeviceInfo.getDeviceIdOrEmpty(context))
                .enqueue(new Callback<SSOBaseBean>() {
                    @Override
                    public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                        SSOBaseBean body = response.body();
                        listener.onResult(response.isSuccessful() && body != null && body.success);
                    }

                    @Override
                    public void onFailure(Call<SSOBaseBean> call, Throwable t) {
                        listener.onResult(false);
                    }
                });
    }

    /**
     * Asks whether the call at path wants a captcha and keeps the answer as the session flag of
     * that path.
     */
    public static void fetchCaptcha(Context context, String path) {
        fetchCaptchaWithCallback(context, path, null);
    }

    public static void fetchCaptchaWithCallback(Context context, final String path, final CaptchaCallback callback) {
        final UserSession session = UserSession.getInstance(context);
        ApiFactory.createAccountApi(context).captcha(path).enqueue(new Callback<SSOBaseBean>() {
            @Override
            public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                SSOBaseBean body = response.body();
                // Only the exact message "true" stores true. "TRUE", an empty message or a failed
                // answer all store false.
                session.setFlag(path, response.isSuccessful() && body != null && body.success
                        && "true".equals(body.message));
                if (callback != null) {
                    callback.onComplete();
                }
            }

            // A network failure leaves the stored flag as it was and still calls the callback, so
            // a waiting caller is released either way.
            @Override
            public void onFailure(Call<SSOBaseBean> call, Throwable t) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }
}
