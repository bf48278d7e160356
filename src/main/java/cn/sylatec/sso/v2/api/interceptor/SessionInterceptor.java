/*
 * Adds the signed-in user's token, and the session id when there is one, to the Cookie header of
 * each outgoing request. The state is read from the UserSession singleton on every call, so a
 * login or logout takes effect on the next request.
 */
package cn.sylatec.sso.v2.api.interceptor;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.sso.v2.UserSession;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Carries the signed-in session: the token and the session id go out as cookies (added to any
 * Cookie header the request has). Signed out, requests go out unchanged.
 */
public class SessionInterceptor implements Interceptor {

    public static final String COOKIE_TOKEN = "token";
    public static final String COOKIE_SID = "sid";

    private final Context context;

    public SessionInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        UserSession session = UserSession.getInstance(context);
        if (session.isLoggedIn()) {
            // With an existing header "a=1" and sid "s", the result is "a=1; token=T; sid=s";
            // without an earlier header it starts at the token.
            StringBuilder cookie = new StringBuilder();
            String existing = request.header("Cookie");
            if (!TextUtils.isEmpty(existing)) {
                cookie.append(existing).append("; ");
            }
            cookie.append(COOKIE_TOKEN).append('=').append(session.getToken());
            String sid = session.getSid();
            if (!TextUtils.isEmpty(sid)) {
                cookie.append("; ").append(COOKIE_SID).append('=').append(sid);
            }
            // header() replaces the old Cookie header, which is why the old value was copied into
            // the builder first.
            request = request.newBuilder().header("Cookie", cookie.toString()).build();
        }
        return chain.proceed(request);
    }
}
