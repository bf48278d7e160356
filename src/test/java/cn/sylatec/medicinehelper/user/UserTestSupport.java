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
        JsonObject answer = JsonParser.parseString(ServerRule.signIn(USER, "Passw0rd1")).getAsJsonObject();
        SSOUserBean user = new SSOUserBean();
        user.token = answer.get("token").getAsString();
        user.sid = answer.get("sid").getAsString();
        user.username = USER;
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        CommonApplication.ssoAccessToken = user.token;
        CommonApplication.ssoUserId = USER;
    }

    public static void signOut() {
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
        CommonApplication.ssoAccessToken = null;
        CommonApplication.ssoUserId = null;
    }

    /** Runs the main looper until the condition holds (or 20 s pass); returns whether it held. */
    public static boolean await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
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
