package cn.sylatec.medicinehelper.user.biz.task;

import static cn.sylatec.medicinehelper.user.UserTestSupport.await;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 38: opening the task center signs the user in for today (the week's progress marks today as
 * signed) and lists the daily tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class TaskCenterActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void signIn() {
        // an account no other test signs in for the day
        UserTestSupport.signIn("pharm_zhao", "Passw0rd3");
    }

    @After
    public void signOut() {
        UserTestSupport.signOut();
    }

    @Test
    public void openingSignsTodayAndListsDailyTasks() {
        TaskCenterActivity activity = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        // the week shown runs from three days ago, so today is the fourth day
        TextView today = activity.findViewById(R.id.tv_ding_dang_d4);
        int signed = ContextCompat.getColor(activity, R.color.color_fc993d);
        assertTrue(await(() -> today.getCurrentTextColor() == signed));
        LinearLayout daily = activity.findViewById(R.id.ll_task_daily_container);
        assertTrue(await(() -> daily.getChildCount() > 0));
    }
}
