package cn.sylatec.medicinehelper.common.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.Init;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MainActivity's first call after sign-in, DrugService.subscribeInitData (POST app/user/init on the
 * new-drugs host), against the server stand-in: the signed-in account is not Pro until a test makes
 * it so, and a token the server does not know is "unauthorized" (MainActivity's way back to login).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class UserInitJobTest {
    @Rule public ServerRule server = new ServerRule();

    private final Object[] outcome = new Object[1];

    @After
    public void tearDown() {
        // CommonApplication set the process-wide session's login type (phone page first); the next
        // test class gets the session as a fresh process has it
        UserSession.getInstance(RuntimeEnvironment.getApplication()).setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
        CommonApplication.ssoAccessToken = null;
    }

    private Object init() throws InterruptedException {
        outcome[0] = null;
        DrugService.getInstance().init(RuntimeEnvironment.getApplication());
        DrugService.getInstance().subscribeInitData(0, 0, "", new ResultCallback<Init>() {
            @Override public void onSuccess(Init init) { outcome[0] = init; }
            @Override public void onError(Throwable t) { outcome[0] = t; }
        });
        for (int i = 0; i < 200 && outcome[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", outcome[0]);
        return outcome[0];
    }

    @Test
    public void signedInAccountIsNotProUntilMadeProAndAnUnknownTokenIsUnauthorized() throws Exception {
        CommonApplication.ssoAccessToken = token(ServerRule.signIn("nurse_wang", "Passw0rd2"));
        Object first = init();
        assertTrue(String.valueOf(first), first instanceof Init);
        assertFalse(((Init) first).isProActive);
        assertTrue(((Init) first).new_message);

        // (an account of its own: the server may be shared with other test JVMs)
        ServerRule.makePro("student_chen", "2031-06-30");
        CommonApplication.ssoAccessToken = token(ServerRule.signIn("student_chen", "Passw0rd4"));
        Init pro = (Init) init();
        assertTrue(pro.isProActive);
        assertEquals("2031-06-30", pro.expireDate);

        CommonApplication.ssoAccessToken = "expired-token-0000";
        Object denied = init();
        assertTrue(String.valueOf(denied), denied instanceof ApiException && ((ApiException) denied).isUnauthorized());
    }

    private static String token(String login) {
        return JsonParser.parseString(login).getAsJsonObject().get("token").getAsString();
    }
}
