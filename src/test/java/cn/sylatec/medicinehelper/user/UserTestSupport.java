package cn.sylatec.medicinehelper.user;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.testing.ServerRule;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.model.SSOUserBean;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

/**
 * Signs a sample account in against the server stand-in, and out again.
 */
public final class UserTestSupport {
    public static final String USER = "doctor_li";
    public static final String PASSWORD = "Passw0rd1";

    private UserTestSupport() {
    }

    /** Signs in as the SSO screens do: the session keeps the answer, the app its token and user name. */
    public static void signIn() {
        signIn(USER, PASSWORD);
    }

    public static void signIn(String username, String password) {
        JsonObject answer = JsonParser.parseString(ServerRule.signIn(username, password)).getAsJsonObject();
        SSOUserBean user = new SSOUserBean();
        user.token = answer.get("token").getAsString();
        user.sid = answer.get("sid").getAsString();
        user.username = username;
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        CommonApplication.ssoAccessToken = user.token;
        CommonApplication.ssoUserId = username;
    }

    /**
     * Signs out and gives the session singleton back the client settings a plain application starts
     * with (CommonApplication sets its own), so later tests in this JVM start from scratch.
     */
    public static void signOut() {
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        session.clear();
        session.setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
        CommonApplication.ssoAccessToken = null;
        CommonApplication.ssoUserId = null;
    }
}
