package cn.sylatec.medicinehelper.user.biz.task.upload;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39: searching the instruction-upload tasks lists the server's matching drug with a claim button, or
 * says that nothing was found. Runs under the manifest's application, which gives the state pages
 * (loading, no result) their layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugInstructionSearchTest {

    @Rule
    public SignedInRule signedIn = new SignedInRule();

    @Test
    public void searchListsTheMatchingTaskToClaim() {
        DrugInstructionSearchActivity activity = Robolectric.buildActivity(DrugInstructionSearchActivity.class).setup().get();
        DrugsSearchView search = activity.findViewById(R.id.search);
        search.getEditTextView().setText("布洛芬");
        search.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        RecyclerView results = activity.findViewById(R.id.rl_result);
        assertTrue(await(() -> results.getChildCount() > 0));
        assertEquals("布洛芬缓释胶囊", ((TextView) results.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
        assertEquals("认领", ((TextView) results.getChildAt(0).findViewById(R.id.textButton)).getText().toString());

        // a search with no hit ends on the no-result page, not on "正在加载…"
        search.getEditTextView().setText("无此药品");
        search.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(await(() -> "没有找到相关结果".equals(shownState((ViewGroup) results.getParent()))));
    }

    /** The text of the state page the StatusLayout shows (loading, no result …), "" while it shows the list. */
    private static String shownState(ViewGroup statusLayout) {
        for (int i = 0; i < statusLayout.getChildCount(); i++) {
            View page = statusLayout.getChildAt(i);
            if (page.isShown() && page.findViewById(R.id.text) != null) return ((TextView) page.findViewById(R.id.text)).getText().toString();
        }
        return "";
    }
}
