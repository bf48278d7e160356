package cn.sylatec.medicinehelper.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.testing.ServerRule;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.model.SSOUserBean;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Signs the sample account in against the server stand-in and waits for answers that arrive on the main
 * looper.
 */
public final class UserTestSupport {
    public static final String USER = "doctor_li";

    private UserTestSupport() {
    }

    /** Signs in as the SSO screens do: the session keeps the answer, the app its token and user name. */
    public static void signIn() {
        signIn(USER, "Passw0rd1");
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

    /** Runs the main looper until the condition holds (or 20 s pass); returns whether it held. */
    public static boolean await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return true;
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return Boolean.TRUE.equals(condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
