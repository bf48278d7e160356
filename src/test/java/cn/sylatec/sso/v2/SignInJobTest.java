package cn.sylatec.sso.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.testing.ServerRule;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Signing in on the login screen's account page against the server stand-in (auth host, api/login/v2).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    @Rule public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        // the session is one per process: the next test class starts signed out
        UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).clear();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the server stand-in", done.getAsBoolean());
    }

    @Test
    public void wrongPasswordIsRefusedThenTheAccountSignsIn() throws Exception {
        SSOLoginActivity activity = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
        activity.onSwitchFragment(1); // the account page
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.getSupportFragmentManager().findFragmentById(Res.IdRes.fragment_container).getView();
        ((EditText) page.findViewById(Res.IdRes.account_view)).setText("doctor_li");
        ((EditText) page.findViewById(Res.IdRes.password)).setText("Wrong0pass");
        page.findViewById(Res.IdRes.sso_login).performClick();
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        UserSession session = UserSession.getInstance(activity);
        assertFalse(session.isLoggedIn());
        assertFalse(activity.isFinishing());

        ((EditText) page.findViewById(Res.IdRes.password)).setText("Passw0rd1");
        page.findViewById(Res.IdRes.sso_login).performClick();
        await(session::isLoggedIn);
        assertEquals("doctor_li", session.getUsername());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LoginEvent event = EventBus.getDefault().getStickyEvent(LoginEvent.class);
        assertNotNull(event);
        assertEquals(Activity.RESULT_OK, event.code);
    }
}
