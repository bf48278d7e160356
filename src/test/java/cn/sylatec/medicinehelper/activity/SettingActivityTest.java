/*
 * Drives the settings screen the way the app opens it: each test calls Navigator.openSetting,
 * checks that SettingActivity was started, and builds the activity from that same intent. One test
 * sets the stored auth type, reads the certification label, then catches the LogoutEvent that a
 * click on the exit row posts, using a subscriber registered only around that click. The other
 * test arms the hidden environment-switch button with a long press and shows that a single click
 * both opens the switch and disarms it.
 */
package cn.sylatec.medicinehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.event.LogoutEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings (route /app/setting): logging out hands the logout to the main screen through
 * LogoutEvent; the hidden test entrance opens the environment switch only while armed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Records every LogoutEvent the default EventBus delivers while it is registered. The test
     * then counts the list: one event means the logout was handed on exactly once.
     */
    public static class LogoutCatcher {
        final List<LogoutEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(LogoutEvent event) {
            events.add(event);
        }
    }

    /**
     * Building the activity from the started intent carries over any extras Navigator put on it.
     * getNextStartedActivity also removes that intent from the application's queue, so later
     * checks see only newer starts.
     */
    private static SettingActivity openSettings() {
        Navigator.openSetting();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    @Test
    public void logoutPostsTheEventAndCloses() {
        // the certification label reads the auth type (1 physician), not the Pro state
        CommonApplication.userStore.setAuthType(CommonApplication.ssoUserId, 1);
        // The auth type has to be stored before the activity is built, because the label is read
        // during setup.
        SettingActivity activity = openSettings();
        assertEquals("认证医师", ((TextView) activity.findViewById(R.id.tv_auth_name)).getText().toString());
        LogoutCatcher catcher = new LogoutCatcher();
        // The subscriber is registered only around the click and removed in finally, so a failing
        // click leaves no subscriber on the default bus for later tests. Because the subscriber is
        // gone after the click, only an event posted synchronously inside performClick is counted
        // here.
        EventBus.getDefault().register(catcher);
        try {
            activity.findViewById(R.id.rl_exit).performClick();
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
        assertEquals(1, catcher.events.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenTestEntranceOpensTheEnvironmentSwitchOnlyWhileArmed() {
        SettingActivity activity = openSettings();
        View button = activity.findViewById(R.id.hiddenButtonForTestEntrance);
        // The button starts hidden. Only the long press on the blank area below makes it visible.
        assertEquals(View.GONE, button.getVisibility());

        activity.findViewById(R.id.blankAreaForTestEntrance).performLongClick();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(EnvSwitchActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The click that opened the environment switch also hid the button again.
        assertEquals(View.GONE, button.getVisibility());

        // Disarmed by that click: a second click opens nothing.
        button.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
