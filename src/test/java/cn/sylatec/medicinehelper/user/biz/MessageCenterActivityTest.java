package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The message center lists the user's messages newest first with an unread dot; "all read"
 * marks them read on the server and the reloaded list has no dots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MessageCenterActivityTest {

    // an account whose unread messages no other test counts on
    @Rule
    public SignedInRule signedIn = new SignedInRule("pharm_zhao", "Passw0rd3");

    @Test
    public void allReadClearsTheUnreadDots() {
        MessageCenterActivity activity = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_msg);
        // the three messages on one screen
        assertTrue(await(() -> list.getChildCount() > 2));
        TextView first = list.getChildAt(0).findViewById(R.id.tv_msg_title);
        assertEquals("系统通知", first.getText().toString());
        assertNotNull(first.getCompoundDrawables()[2]);

        activity.onToolbarClick(DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1);
        assertTrue(await(() -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.tv_msg_title)).getCompoundDrawables()[2] == null));
    }
}
