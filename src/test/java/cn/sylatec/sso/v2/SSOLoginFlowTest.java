package cn.sylatec.sso.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.sylatec.medicinehelper.common.base.activity.LoginTransferActivity;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.sso.v2.util.SSOLogoutHelper;
import cn.sylatec.testing.ServerRule;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Signing in and out through the login screen against the account server stand-in, with the
 * sample accounts it serves (doctor_li: password Passw0rd1, phone 13800000001, SMS code 246810).
 */
@RunWith(RobolectricTestRunner.class)
public class SSOLoginFlowTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private SSOLoginActivity activity;
    private ActivityController<LoginTransferActivity> gateController;

    @Before
    public void setUp() {
        UserSession.getInstance(app).clear();
        // the host app's choice of first page: the account page
        UserSession.getInstance(app).setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
        activity = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (gateController != null) {
            gateController.pause().stop().destroy();
        }
        UserSession.getInstance(app).clear();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private View page() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(Res.IdRes.fragment_container).getView();
    }

    private void assertLoggedIn() {
        UserSession session = UserSession.getInstance(app);
        assertTrue(session.isLoggedIn());
        assertEquals("doctor_li", session.getUsername());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private void passwordLogin(String account, String password) {
        View page = page();
        ((EditText) page.findViewById(Res.IdRes.account_view)).setText(account);
        ((EditText) page.findViewById(Res.IdRes.password)).setText(password);
        page.findViewById(Res.IdRes.sso_login).performClick();
    }

    /**
     * Through the app's login gate: it opens the login screen and, on the sticky LoginEvent of a
     * login, returns RESULT_OK to its caller.
     */
    @Test
    public void logInWithPassword() throws Exception {
        activity.finish();
        gateController = Robolectric.buildActivity(LoginTransferActivity.class).setup();
        LoginTransferActivity gate = gateController.get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SSOLoginActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(SSOLoginActivity.class, next).setup().get();

        passwordLogin("doctor_li", "Passw0rd1");
        waitFor(() -> activity.isFinishing());
        assertLoggedIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
    }

    @Test
    public void logInWithPhoneAndSmsCode() throws Exception {
        activity.onSwitchFragment(0);
        View page = page();
        ((EditText) page.findViewById(Res.IdRes.phone)).setText("13800000001");
        page.findViewById(R.id.btn).performClick();
        String sent = activity.getString(R.string.sso_msg_send_code);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) page.findViewById(R.id.code)).setText("246810");
        page.findViewById(Res.IdRes.sso_login).performClick();
        waitFor(() -> activity.isFinishing());
        assertLoggedIn();
        LoginEvent event = EventBus.getDefault().getStickyEvent(LoginEvent.class);
        assertNotNull(event);
        assertEquals(-1, event.code);
    }

    @Test
    public void failedLoginShowsServerMessage() throws Exception {
        passwordLogin("doctor_li", "wrong-pass");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(UserSession.getInstance(app).isLoggedIn());
    }

    @Test
    public void logOut() throws Exception {
        passwordLogin("doctor_li", "Passw0rd1");
        waitFor(() -> activity.isFinishing());
        final boolean[] result = new boolean[2];
        SSOLogoutHelper.logout(app, success -> {
            result[0] = true;
            result[1] = success;
        });
        waitFor(() -> result[0]);
        assertTrue("the server ended the session", result[1]);
        assertFalse(UserSession.getInstance(app).isLoggedIn());
        assertEquals("", UserSession.getInstance(app).getToken());
    }
}
