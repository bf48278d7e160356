/*
 * Follows the feedback route to its screen, then builds that screen from the routed intent to
 * check that it hosts the chat fragment. A second test recreates the screen and counts the chat
 * panes. Signing out after each test resets the shared session state.
 */
package cn.sylatec.medicinehelper.user.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import cn.sylatec.library.feedback.ui.FeedbackFragment;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.user.R2;
import cn.sylatec.medicinehelper.user.UserTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The feedback route opens the screen that hosts the feedback chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class FeedbackActivityTest {

    @After
    public void reset() {
        UserTestSupport.signOut();
    }

    @Test
    public void routeOpensTheScreenHostingTheChat() {
        // The route starts the activity from the application context, so the intent is taken from
        // the application's shadow.
        Navigator.openFeedback();
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), route.getComponent().getClassName());

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, route).setup().get();
        // The chat fragment is looked up by the exact tag "FeedbackFragment", so the check depends
        // on the screen using that tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FeedbackFragment") instanceof FeedbackFragment);
    }

    @Test
    public void recreatedScreenShowsOneChat() {
        // recreate destroys and rebuilds the activity with its saved state, which restores the
        // earlier fragment. The count below checks that the screen does not add a second pane on
        // top of it.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.createIntent(
                RuntimeEnvironment.getApplication())).setup().recreate().get();
        // one chat pane, not the restored one with a new one on top
        assertEquals(1, ((ViewGroup) activity.findViewById(R2.Id.fl_content)).getChildCount());
    }
}
