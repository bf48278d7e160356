package cn.sylatec.medicinehelper.user.biz.task;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api2.AppService;
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;
import cn.sylatec.medicinehelper.user.biz.PhysicianAuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import io.reactivex.Observable;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Opening the task center signs the user in for today (the week's progress marks today as
 * signed) and lists the daily tasks and the unfinished newbie tasks, each with its state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class TaskCenterActivityTest {

    // an account no other test signs in for the day; it has a phone and WeChat but no certification
    @Rule
    public SignedInRule signedIn = new SignedInRule("nurse_wang", "Passw0rd2");

    @Test
    public void openingSignsTodayAndListsDailyTasks() {
        TaskCenterActivity activity = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        // the week shown runs from three days ago, so today is the fourth day
        TextView today = activity.findViewById(R.id.tv_ding_dang_d4);
        int signed = ContextCompat.getColor(activity, R.color.color_fc993d);
        assertTrue(await(() -> today.getCurrentTextColor() == signed));
        LinearLayout daily = activity.findViewById(R.id.ll_task_daily_container);
        assertTrue(await(() -> daily.getChildCount() > 0));
        // today's sign-in is finished, reading news is still to do
        assertEquals("每日签到 已完成", row(daily, 0));
        assertEquals("阅读资讯 去完成", row(daily, 1));
        // of the newbie tasks (profile, WeChat, certification) only the unfinished one is listed, and opens its page
        LinearLayout newbie = activity.findViewById(R.id.ll_task_newbie_container);
        assertTrue(await(() -> newbie.getChildCount() > 0));
        assertEquals("已完成 2/3", ((TextView) activity.findViewById(R.id.tv_finish_rate)).getText().toString());
        assertEquals(1, newbie.getChildCount());
        assertEquals("医师认证 去完成", row(newbie, 0));
        newbie.getChildAt(0).performClick();
        assertEquals(PhysicianAuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void newbieListEmptiedOnReloadHidesTheFinishRate() throws Exception {
        TaskCenterActivity activity = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        LinearLayout newbie = activity.findViewById(R.id.ll_task_newbie_container);
        assertTrue(await(() -> newbie.getChildCount() > 0));
        // the finish rate switches to all three newbie tasks
        TextView finishRate = activity.findViewById(R.id.tv_finish_rate);
        finishRate.performClick();
        assertEquals(3, newbie.getChildCount());
        newbie.getChildAt(2).performClick();
        ShadowActivity.IntentForResult certification = shadowOf(activity).getNextStartedActivityForResult();
        // back from the certification page the server lists no newbie task any more
        final DrugService drugs = DrugService.getInstance();
        final AppService api = drugs.getApi();
        Field field = DrugService.class.getDeclaredField("api");
        field.setAccessible(true);
        field.set(drugs, Proxy.newProxyInstance(AppService.class.getClassLoader(), new Class<?>[] {AppService.class},
                (proxy, method, args) -> "getNewTasks".equals(method.getName())
                        ? Observable.just(new ArrayList<TaskBean>()) : method.invoke(api, args)));
        try {
            shadowOf(activity).receiveResult(certification.intent, Activity.RESULT_OK, null);
            assertTrue(await(() -> !finishRate.isShown()));
            assertEquals(0, newbie.getChildCount());
        } finally {
            drugs.init(activity.getApplicationContext());
        }
    }

    private static String row(LinearLayout list, int index) {
        View row = list.getChildAt(index);
        assertTrue(row.isShown());
        return ((TextView) row.findViewById(R.id.tv_task_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_task_state)).getText();
    }
}
