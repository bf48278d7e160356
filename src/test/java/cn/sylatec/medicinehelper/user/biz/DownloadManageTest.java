/*
 * Two tests cover the download manager's pager. With nothing downloaded, both tabs reach their
 * empty views; a guide opened from its summary screen then shows as a row in the guide tab. Before
 * each test the drug database is installed, since its guide table supplies the listed guide's
 * title. After each test the data repository is released and the session reset, so the next test
 * starts over.
 */
package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.article.biz.guide.SimpleGuideActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The download manager shows the downloaded guides and pathways in two tabs; with nothing
 * downloaded each tab shows its empty state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DownloadManageTest {

    /**
     * Answers the screens' network requests for the duration of each test.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /** The first start's unpacking of assets/drug.zip, whose guide table names the downloaded guides. */
    @Before
    public void installDrugDb() throws Exception {
        DrugDb.install();
    }

    @After
    public void reset() {
        // Releasing the singleton repository keeps this test's database state from carrying into
        // the next test in the same JVM.
        DataRepository.getInstance().release();
        UserTestSupport.signOut();
    }

    @Test
    public void nothingDownloadedShowsBothEmptyStates() {
        DownloadManageActivity activity = Robolectric.buildActivity(DownloadManageActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("用药指南", pager.getAdapter().getPageTitle(0));
        assertEquals("临床路径", pager.getAdapter().getPageTitle(1));

        // A ViewPager builds the pages next to the current one, so with two tabs both pages exist
        // as children after setup.
        View guides = pager.getChildAt(0);
        // Each tab shows its empty view only once its load finishes, hence the wait.
        assertTrue(await(() -> guides.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertEquals("还没有下载的指南", ((TextView) guides.findViewById(R.id.tv_favor_stuff_empty)).getText().toString());
        View pathways = pager.getChildAt(1);
        assertTrue(await(() -> pathways.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertEquals("还没有下载的临床路径", ((TextView) pathways.findViewById(R.id.tv_favor_stuff_empty)).getText().toString());
    }

    @Test
    public void aGuideReadFromItsSummaryIsListed() throws Exception {
        // This test signs in before opening the summary, while the empty-state test runs signed
        // out.
        UserTestSupport.signIn();
        // 阅读指南 on the summary of guide 1 downloads it before opening it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleGuideActivity.class).putExtra("id", 1L);
        SimpleGuideActivity summary = Robolectric.buildActivity(SimpleGuideActivity.class, intent).setup().get();
        // Waits until the summary text is both on screen and non-empty, since the view may be
        // shown before its text arrives.
        assertTrue(await(() -> summary.findViewById(R.id.guide_info_summary).isShown()
                && ((TextView) summary.findViewById(R.id.guide_info_summary)).length() > 0));
        summary.findViewById(R.id.tv_guide_btn).performClick();
        // The summary opens its next screen only after its download step, so a started intent
        // marks that step as done.
        assertTrue(await(() -> shadowOf(summary).getNextStartedActivity() != null));

        DownloadManageActivity activity = Robolectric.buildActivity(DownloadManageActivity.class).setup().get();
        View guides = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0);
        View row = Screen.rowOf(Screen.awaitShown(guides, "成人社区获得性肺炎诊治指南（示例）"));
        // The row must be under half the list's height, so a single row is listed and not a view
        // stretched over the whole list.
        assertTrue(row.getHeight() < ((View) row.getParent()).getHeight() / 2);
    }
}
