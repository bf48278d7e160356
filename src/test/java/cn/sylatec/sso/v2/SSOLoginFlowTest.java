/*
 * Drives the login screen through real requests to the account server that ServerRule provides,
 * covering password and SMS-code login, a refused password, logout and phone registration. setUp
 * clears UserSession and builds a fresh SSOLoginActivity; tests that need the app's login gate
 * call openGate, which replaces that activity with the one the gate starts so the result chain
 * ends at the gate. Server replies arrive off the test thread, so waitFor keeps idling the main
 * looper until a condition holds. tearDown undoes what any test may leave behind: the gate
 * activity, the signed-in user and sticky EventBus events.
 */
package cn.sylatec.sso.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.sylatec.medicinehelper.activity.MainActivity;
import cn.sylatec.medicinehelper.common.base.activity.LoginTransferActivity;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.activity.SSORegActivity;
import cn.sylatec.sso.v2.activity.SSORegSubmitActivity;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.sso.v2.util.SSOLogoutHelper;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.MainThreadCallbacks;
import cn.sylatec.testing.Screen;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Signing in and out through the login screen against the account server stand-in, with the
 * sample accounts it serves (doctor_li: password Passw0rd1, phone 13800000001, SMS code 246810),
 * and registering a new phone number there.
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
        // Each test starts signed out, so isLoggedIn only turns true through the login under test.
        UserSession.getInstance(app).clear();
        // the host app's choice of first page: the account page
        UserSession.getInstance(app).setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
        // The activity is built after setClientInfo because the client info set there decides
        // which login page it opens first.
        activity = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test although only the registration test installs it, so uninstall must
        // tolerate nothing being installed.
        MainThreadCallbacks.uninstall();
        if (gateController != null) {
            // Only openGate sets gateController; walking it through pause, stop and destroy ends
            // its lifecycle before the next test.
            gateController.pause().stop().destroy();
        }
        UserTestSupport.signOut();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Sixty seconds at most; fail throws, which ends the loop with a "timed out" message
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling on each pass runs the main-thread callbacks that network replies have posted,
            // so UI and toasts catch up before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private View page() {
        // Pending fragment transactions are run first, so after onSwitchFragment the container
        // already holds the new page.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(Res.IdRes.fragment_container).getView();
    }

    private void assertLoggedIn() {
        UserSession session = UserSession.getInstance(app);
        assertTrue(session.isLoggedIn());
        assertEquals("doctor_li", session.getUsername());
        // RESULT_OK is what the gate and any other caller of the login screen receive.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private void passwordLogin(String account, String password) {
        View page = page();
        ((EditText) page.findViewById(Res.IdRes.account_view)).setText(account);
        ((EditText) page.findViewById(Res.IdRes.password)).setText(password);
        page.findViewById(Res.IdRes.sso_login).performClick();
    }

    /** The app's login gate, which opens the login screen (activity). */
    private LoginTransferActivity openGate() {
        // The login activity built in setUp is finished and dropped; only one started by the gate
        // passes its result back to it.
        activity.finish();
        gateController = Robolectric.buildActivity(LoginTransferActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SSOLoginActivity.class.getName(), next.getComponent().getClassName());
        // Building from the gate's own intent gives the login screen the same extras it would get
        // in the app.
        activity = Robolectric.buildActivity(SSOLoginActivity.class, next).setup().get();
        return gateController.get();
    }

    /**
     * Through the app's login gate: it opens the login screen and, on the sticky LoginEvent of a
     * login, returns RESULT_OK to its caller.
     */
    @Test
    public void logInWithPassword() throws Exception {
        LoginTransferActivity gate = openGate();

        passwordLogin("doctor_li", "Passw0rd1");
        // A successful login finishes the login screen, so isFinishing is the signal that the
        // server accepted it.
        waitFor(() -> activity.isFinishing());
        assertLoggedIn();
        // The gate reacts to the sticky LoginEvent through the main looper, hence the idle before
        // checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
    }

    @Test
    public void logInWithPhoneAndSmsCode() throws Exception {
        // Index 0 selects the phone page that has the phone, code and send-code views used below.
        activity.onSwitchFragment(0);
        View page = page();
        ((EditText) page.findViewById(Res.IdRes.phone)).setText("13800000001");
        page.findViewById(R.id.btn).performClick();
        String sent = activity.getString(R.string.sso_msg_send_code);
        // The "code sent" toast shows only after the server answered, so the code can be typed
        // after it.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) page.findViewById(R.id.code)).setText("246810");
        page.findViewById(Res.IdRes.sso_login).performClick();
        waitFor(() -> activity.isFinishing());
        assertLoggedIn();
        LoginEvent event = EventBus.getDefault().getStickyEvent(LoginEvent.class);
        assertNotNull(event);
        // -1 is the value of Activity.RESULT_OK, so the sticky event reports a successful login.
        assertEquals(-1, event.code);
    }

    /**
     * A new phone number registers from the login screen's 注册: the code sent to it (read from the
     * stand-in's SMS outbox; a wrong one is refused), a password; then it is signed in through the
     * gate and its name shows on the main screen's 我的 tab.
     */
    @Test
    public void registerANewPhoneNumber() throws Exception {
        // These two installs are paired with MainThreadCallbacks.uninstall in tearDown; DrugDb is
        // needed only by this test.
        MainThreadCallbacks.install();
        DrugDb.install();
        LoginTransferActivity gate = openGate();
        // "139" plus eight zero-padded digits gives an 11-digit number; for example nextInt
        // returning 42 gives 13900000042, and a fresh number each run keeps it unregistered.
        String phone = String.format("139%08d", new Random().nextInt(100000000));

        // Clearing earlier intents (from the gate) makes the next one read after the click the
        // register screen's intent.
        shadowOf(activity).clearNextStartedActivities();
        Screen.awaitShown(activity.getWindow().getDecorView(), activity.getString(R.string.sso_register_title)).performClick();
        ShadowActivity.IntentForResult toReg = shadowOf(activity).getNextStartedActivityForResult();
        SSORegActivity reg = Robolectric.buildActivity(SSORegActivity.class, toReg.intent).setup().get();
        ((EditText) reg.findViewById(Res.IdRes.phone)).setText(phone);
        reg.findViewById(R.id.btn).performClick();
        String sent = reg.getString(R.string.sso_msg_send_code);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The code is read back from what the server recorded as sent to this number, not typed by
        // hand.
        String code = ServerRule.smsCodeSentTo(phone);
        assertNotNull(code);

        EditText codeView = reg.findViewById(R.id.code);
        // The wrong code must differ from the real one: if the real code is 000000 the test types
        // 111111, otherwise 000000.
        codeView.setText(code.equals("000000") ? "111111" : "000000");
        reg.findViewById(Res.IdRes.next_btn).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not move on, so no password screen may have been started.
        assertNull(shadowOf(reg).peekNextStartedActivityForResult());

        codeView.setText(code);
        reg.findViewById(Res.IdRes.next_btn).performClick();
        // Waiting for the started intent, not a toast, shows that the right code was accepted by
        // the server.
        waitFor(() -> shadowOf(reg).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toPassword = shadowOf(reg).getNextStartedActivityForResult();
        SSORegSubmitActivity submit = Robolectric.buildActivity(SSORegSubmitActivity.class, toPassword.intent).setup().get();
        Screen.awaitShown(submit.getWindow().getDecorView(), submit.getString(R.string.sso_reg_phone_tips_reg, phone));
        ((EditText) submit.findViewById(Res.IdRes.password)).setText("Secret123");
        submit.findViewById(Res.IdRes.phone_step3_submit).performClick();
        waitFor(() -> submit.isFinishing());

        // each screen hands its result back to the one that opened it, up to the gate
        shadowOf(reg).receiveResult(toPassword.intent, shadowOf(submit).getResultCode(), null);
        // Robolectric does not route results between activities built separately, so each result
        // is handed back by hand, submit to register, then register to login screen.
        shadowOf(activity).receiveResult(toReg.intent, shadowOf(reg).getResultCode(), null);
        // Idling lets the gate receive the sticky LoginEvent and finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.awaitShown(main.getWindow().getDecorView(), "我的").performClick();
        // The 我的 tab shows "dxy_" plus the number without its leading 139, for example
        // dxy_00000042 for 13900000042.
        Screen.awaitShown(main.findViewById(cn.sylatec.medicinehelper.R.id.tab_content), "dxy_" + phone.substring(3));
    }

    @Test
    public void failedLoginShowsServerMessage() throws Exception {
        passwordLogin("doctor_li", "wrong-pass");
        // Any toast ends the wait; the exact server message is checked only after it has arrived.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(UserSession.getInstance(app).isLoggedIn());
    }

    @Test
    public void logOut() throws Exception {
        passwordLogin("doctor_li", "Passw0rd1");
        waitFor(() -> activity.isFinishing());
        // Slot 0 records that the callback ran and slot 1 its success flag; a one-element flag
        // could not tell "not called yet" from "called with false".
        final boolean[] result = new boolean[2];
        SSOLogoutHelper.logout(app, success -> {
            result[0] = true;
            result[1] = success;
        });
        waitFor(() -> result[0]);
        assertTrue("the server ended the session", result[1]);
        assertFalse(UserSession.getInstance(app).isLoggedIn());
        // Logout empties the stored token to "" rather than leaving the old one.
        assertEquals("", UserSession.getInstance(app).getToken());
    }
}
