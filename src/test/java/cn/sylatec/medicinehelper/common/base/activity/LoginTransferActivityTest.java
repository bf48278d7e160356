/*
 * Tests the login gate: it is started for a result from a caller, opens the SSO login screen and
 * waits for a sticky LoginEvent. A success code finishes it with RESULT_OK, a failure finishes it
 * cancelled and clears the user's activation flag, and each path removes the sticky event. A third
 * test checks that the settings screen shows the saved username after a login. tearDown destroys
 * the last gate and clears sticky events and the session, since EventBus and the session outlive a
 * single test.
 */
package cn.sylatec.medicinehelper.common.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.SettingActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;
import cn.sylatec.medicinehelper.common.favorite.UserConfig;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.sso.v2.model.SSOUserBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTransferActivityTest {

    /**
     * Kept so tearDown can destroy the last gate that open() built.
     */
    private Activity caller;
    private ActivityController<LoginTransferActivity> controller;

    @Before
    public void setUp() {
        // The application, config store and user store statics are set before any gate is built.
        Application app = RuntimeEnvironment.getApplication();
        CommonApplication.appContext = app;
        CommonApplication.configStore = new AppPreferences(app);
        CommonApplication.userStore = new UserConfig(app);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // a finished gate still listens until it stops
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, so the gate stops listening before
            // the next test posts events.
            controller.pause().stop().destroy();
        }
        // Sticky events and the session belong to the process, so both are cleared here.
        EventBus.getDefault().removeAllStickyEvents();
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /**
     * Starts the gate the way callers do, then builds it from that intent; it also stores the
     * controller for tearDown.
     */
    private LoginTransferActivity open() {
        LoginTransferActivity.start(caller);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(LoginTransferActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void opensSignInAndReturnsOkOnceTheLoginSucceeds() {
        LoginTransferActivity transfer = open();
        // Setting the gate up is enough to make it start the SSO login screen.
        Intent signIn = shadowOf(transfer).getNextStartedActivity();
        assertNotNull(signIn);
        assertEquals(SSOLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // the back key does not leave the gate
        assertTrue(transfer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(transfer.isFinishing());

        // The assertions follow without idling the looper, so the gate handles the event while it
        // is being posted.
        EventBus.getDefault().postSticky(new LoginEvent(-1));
        ShadowActivity shadow = shadowOf(transfer);
        assertTrue(transfer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The gate removes the sticky event once it has handled it, so a later gate won't act on a
        // stale login.
        assertNull(EventBus.getDefault().getStickyEvent(LoginEvent.class));
    }

    @Test
    public void aLoginEventPostedBeforeTheGateOpensIsStillHandledAndAFailureFinishesWithoutOk() {
        // Activation is set to true first, so the reset checked below is visible.
        CommonApplication.userStore.setUserActivate(true);
        // Posted before the gate exists; being sticky, it is delivered when the gate registers
        // during setup.
        EventBus.getDefault().postSticky(new LoginEvent(0));
        LoginTransferActivity transfer = open();
        assertTrue(transfer.isFinishing());
        // The failure code finishes the gate without RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(transfer).getResultCode());
        assertFalse(CommonApplication.userStore.isUserActivate());
        assertNull(EventBus.getDefault().getStickyEvent(LoginEvent.class));
    }

    /** After a login the settings screen names the user, not the session id. */
    @Test
    public void settingsNameTheUserAfterALogin() {
        // The username and sid differ, so the assertion can tell which one the settings screen
        // shows.
        SSOUserBean user = new SSOUserBean();
        user.token = "0123456789abcdef";
        user.username = "doctor_li";
        user.sid = "5f3e9a1c";
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        // The returned gate is not used, but open() still sets the controller so tearDown destroys
        // it.
        open();
        EventBus.getDefault().postSticky(new LoginEvent(-1));

        // openSetting takes no context, so its intent is read from the application's shadow, not
        // from an activity's.
        Navigator.openSetting();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        assertEquals("doctor_li", ((TextView) settings.findViewById(R.id.tv_user_name)).getText().toString());
    }
}
