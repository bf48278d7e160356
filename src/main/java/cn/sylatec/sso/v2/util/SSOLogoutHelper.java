/*
 * Wraps AuthRequests.logoutSso with a listener that clears UserSession and then passes the
 * server's result on to an optional callback.
 */
package cn.sylatec.sso.v2.util;

import android.content.Context;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.AuthRequests;

/**
 * Logs out on the server, then clears the local session whatever the server answered.
 */
public class SSOLogoutHelper {

    public interface LogoutCallback {
        void onLogout(boolean success);
    }

    public static void logout(final Context context, final LogoutCallback callback) {
        AuthRequests.logoutSso(context, new AuthRequests.LoginListener() {
            @Override
            public void onResult(boolean isSuccessful) {
                // Cleared before the callback runs, so the caller sees a signed-out session even
                // when success is false.
                UserSession.getInstance(context).clear();
                // callback may be null; the session is cleared either way.
                if (callback != null) {
                    callback.onLogout(isSuccessful);
                }
            }
        });
    }
}
