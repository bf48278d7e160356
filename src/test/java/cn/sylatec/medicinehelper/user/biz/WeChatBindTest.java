/*
 * Follows the bind route to the prompt, taps its bind button and checks that the SSO screen was
 * started. Then it posts a bind result on the default EventBus. The prompt stays open until that
 * event arrives, then shows a success toast and finishes.
 */
package cn.sylatec.medicinehelper.user.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;
import cn.sylatec.sso.v2.event.SSOResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The bind prompt is reached through its route, hands over to the SSO bind screen, and closes
 * when the bind result comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class WeChatBindTest {

    @Rule
    public SignedInRule signedIn = new SignedInRule();

    @Test
    public void promptOpensTheBindScreenAndClosesOnTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        Navigator.openWechatBind();
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(WeChatBindActivity.class.getName(), route.getComponent().getClassName());

        WeChatBindActivity activity = Robolectric.buildActivity(WeChatBindActivity.class, route).setup().get();
        // The tap hands over to a screen from the SSO library package rather than binding within
        // this activity.
        activity.findViewById(R.id.wechat_bind_exec).performClick();
        Intent bind = shadowOf(activity).getNextStartedActivity();
        assertTrue(bind.getComponent().getClassName().startsWith("cn.sylatec.sso.v2.activity."));
        // The prompt waits for the result instead of closing when the bind screen opens.
        assertFalse(activity.isFinishing());

        // The toast and finishing are checked straight after the post, with no looper idle, so the
        // activity must handle the event during the post call itself.
        EventBus.getDefault().post(new SSOResultEvent(Activity.RESULT_OK));
        assertEquals("微信绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
