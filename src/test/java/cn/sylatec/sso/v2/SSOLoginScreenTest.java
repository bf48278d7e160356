/*
 * Exercises the login activities with no account server, checking what happens before or instead
 * of a request: the first page chosen, client-side input checks, back-press cancellation,
 * recreation and WeChat error paths. setUp sets the client info before any activity is built, and
 * tearDown removes sticky events and clears the session, so a cancel event or a saved user from
 * one test never reaches the next. The network-failure test routes HTTPS to a closed local port
 * through JVM proxy properties and clears them in a finally block so later tests connect normally.
 */
package cn.sylatec.sso.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.sso.v2.activity.SSOActivity;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.activity.SSOWeChatBindActivity;
import cn.sylatec.sso.v2.activity.SSOWechatActivity;
import cn.sylatec.sso.v2.activity.SSOWechatSelectUserActivity;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.fragment.LoginFragment;
import cn.sylatec.sso.v2.fragment.PhoneLoginFragment;
import cn.sylatec.sso.v2.model.SSODXYUserBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.testing.MainLooper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The login screen without the account server: which page it opens, the checks a page makes
 * before it sends anything, and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class SSOLoginScreenTest {

    /** The host app's choice of first page: the account page. */
    @Before
    public void setUp() {
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    private static Fragment page(SSOLoginActivity activity) {
        // The page is whatever fragment currently sits in the container, so it changes after a
        // switch.
        return activity.getSupportFragmentManager().findFragmentById(Res.IdRes.fragment_container);
    }

    @Test
    public void opensAccountPageAndSwitchesToPhonePage() {
        SSOLoginActivity activity = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
        assertTrue(page(activity) instanceof LoginFragment);

        page(activity).getView().findViewById(R.id.sso_switch_login).performClick();
        // The switch is a fragment transaction; the looper must idle before the new page is in the
        // container.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof PhoneLoginFragment);
    }

    @Test
    public void wrongInputIsShownAndNothingIsSent() {
        SSOLoginActivity activity = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
        // Index 0 selects the phone login page, whose checks are tested below.
        activity.onSwitchFragment(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = page(activity).getView();
        TextView tips = (TextView) view.findViewById(Res.IdRes.error_tips);

        // an empty phone number
        view.findViewById(Res.IdRes.sso_login).performClick();
        // An empty phone number fails first, so the code field is not checked yet.
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(activity.getString(R.string.sso_msg_error_phone), tips.getText().toString());

        // a good number with a code that is too short
        ((EditText) view.findViewById(Res.IdRes.phone)).setText("13800000000");
        ((EditText) view.findViewById(R.id.code)).setText("12");
        view.findViewById(Res.IdRes.sso_login).performClick();
        // With a valid number the phone check passes and the two-digit code is what is rejected.
        assertEquals(activity.getString(R.string.sso_msg_error_code), tips.getText().toString());

        // neither check sent a request: no loading dialog was put up
        assertNull(LoadingDialogFragment.find(activity.getSupportFragmentManager()));
    }

    @Test
    public void backCancelsWithStickyLoginEvent() {
        ActivityController<SSOLoginActivity> controller = Robolectric.buildActivity(SSOLoginActivity.class).setup();
        SSOLoginActivity activity = controller.get();
        // Back with no login made cancels the whole screen.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A cancel is posted as a sticky LoginEvent too, so a listener registered later still
        // learns of it; tearDown removes it.
        LoginEvent event = EventBus.getDefault().getStickyEvent(LoginEvent.class);
        assertNotNull(event);
        assertEquals(Activity.RESULT_CANCELED, event.code);
    }

    /** Turning the screen keeps one login page: a single back then closes the login screen. */
    @Test
    public void turnedLoginScreenClosesOnOneBack() {
        ActivityController<SSOActivity> controller = Robolectric.buildActivity(SSOActivity.class).setup();
        // recreate destroys and rebuilds the activity as a screen rotation would, restoring saved
        // fragments.
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SSOActivity activity = controller.get();
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(10000, shadowOf(activity).getResultCode());
    }

    /** WeChat answering with an error other than cancel, deny or ban closes the bind screen as cancelled. */
    @Test
    public void wechatErrorAnswerClosesBindScreen() {
        SSOUserBean user = new SSOUserBean();
        user.token = "0123456789abcdef";
        user.username = "doctor_li";
        // The bind screen is reached only by a signed-in user, so one is saved before it opens;
        // tearDown clears it.
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_COMM;
        // The answer is posted sticky before the activity is built, so the screen finds it as soon
        // as it registers.
        EventBus.getDefault().postSticky(answer);

        SSOWeChatBindActivity activity = Robolectric.buildActivity(SSOWeChatBindActivity.class).setup().get();
        // ERR_COMM is a general WeChat SDK error, not cancel, deny or ban, and the screen closes
        // already during setup.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The WeChat user info failing to arrive over the network says so and closes the WeChat screen. */
    @Test
    public void wechatUserInfoNetworkFailureClosesTheScreen() throws Exception {
        int refusing;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 makes the system pick a free port; closing the socket at the end of the try
            // leaves nothing listening on it.
            refusing = socket.getLocalPort();
        }
        // the device's connection fails: its proxy, a port nobody listens on, refuses it
        System.setProperty("https.proxyHost", "127.0.0.1");
        // These standard JVM properties make HTTPS connections go through that proxy, so every
        // such connection is refused.
        System.setProperty("https.proxyPort", String.valueOf(refusing));
        try {
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            SSOWechatActivity.start(caller, "token", "openid");
            SSOWechatActivity activity = Robolectric.buildActivity(SSOWechatActivity.class,
                    shadowOf(caller).getNextStartedActivity()).setup().get();

            // await returns whether the condition came true, so the assertion fails rather than
            // the test hanging.
            assertTrue(MainLooper.await(() -> activity.isFinishing()));
            assertEquals(activity.getString(R.string.sso_error_network), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Next with no account picked asks for a choice and keeps the list open to pick from. */
    @Test
    public void nextWithoutAChoiceKeepsTheAccountList() {
        SSODXYUserBean first = new SSODXYUserBean();
        first.username = "doctor_li";
        first.nickname = "李医生";
        SSODXYUserBean second = new SSODXYUserBean();
        second.username = "doctor_wang";
        second.nickname = "王医生";
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SSOWechatSelectUserActivity.startForResult(caller, 1, "token", "openid",
                new ArrayList<>(Arrays.asList(first, second)));
        // The list of accounts travels in the started intent, which builds the select screen as
        // its caller would.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        SSOWechatSelectUserActivity activity =
                Robolectric.buildActivity(SSOWechatSelectUserActivity.class, intent).setup().get();

        // No row has been tapped, so no account is selected when next is pressed.
        activity.findViewById(Res.IdRes.phone_step2_next).performClick();
        assertEquals("请选择", ShadowToast.getTextOfLatestToast());
        // Staying open keeps both accounts available to choose from.
        assertFalse(activity.isFinishing());
    }
}
