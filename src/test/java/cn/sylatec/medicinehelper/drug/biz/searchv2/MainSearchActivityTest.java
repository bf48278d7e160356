package cn.sylatec.medicinehelper.drug.biz.searchv2;

import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.await;
import static cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.NewDrugFeedbackActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.fragment.DiseaseResultFragment;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Main search (MainSearchActivity): a name sent from the keyboard lists the matching drugs; a name
 * nothing matches shows the no-result page, whose feedback link opens the missing-drug page with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MainSearchActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void restoreLoginType() {
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    private static void search(MainSearchActivity activity, String keyword) {
        DrugsSearchView searchView = activity.findViewById(R.id.search);
        searchView.setTextQuietly(keyword);
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void aNameListsItsDrugsAndAnUnknownNameLeadsToFeedback() throws Exception {
        MainSearchActivity activity = Robolectric.buildActivity(MainSearchActivity.class).setup().get();

        search(activity, "布洛芬");
        await(() -> FragmentUtils.getTopFragment(activity.getSupportFragmentManager()) instanceof DiseaseResultFragment);
        Fragment list = FragmentUtils.getTopFragment(activity.getSupportFragmentManager());
        await(() -> !rowTexts((RecyclerView) list.getView().findViewById(R.id.recyclerView), R.id.tv_name).isEmpty());
        List<String> names = rowTexts((RecyclerView) list.getView().findViewById(R.id.recyclerView), R.id.tv_name);
        for (String name : names) {
            assertTrue(names.toString(), name.contains("布洛芬"));
        }

        search(activity, "不存在的药");
        View noResult = activity.findViewById(R.id.ll_no_result);
        await(() -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.inherited_content).getVisibility());

        noResult.findViewById(R.id.search_feedback).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        while (feedback != null && !NewDrugFeedbackActivity.class.getName().equals(feedback.getComponent().getClassName())) {
            feedback = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("不存在的药", feedback.getStringExtra("deletion"));
    }
}
