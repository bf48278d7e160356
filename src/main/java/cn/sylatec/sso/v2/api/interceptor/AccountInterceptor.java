package cn.sylatec.sso.v2.api.interceptor;

import android.content.Context;

import cn.sylatec.sso.v2.UserSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the account of the signed-in user as "username" (and "appuid" where the account has one).
 * Signed out, requests go out unchanged.
 */
public class AccountInterceptor implements Interceptor {

    private final Context context;

    public AccountInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        UserSession session = UserSession.getInstance(context);
        if (!session.isLoggedIn()) {
            return chain.proceed(chain.request());
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", session.getUsername());
        String appUid = session.getAppUid();
        if (appUid != null && !appUid.isEmpty()) {
            params.put("appuid", appUid);
        }
        return chain.proceed(RequestParams.add(chain.request(), params));
    }
}
