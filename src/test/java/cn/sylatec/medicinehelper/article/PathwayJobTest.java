/*
 * Drives the clinical pathway screens under Robolectric against a drug database that is installed
 * before each test, with a server rule running around it. The first test goes from the category
 * list to a pathway summary as a non-member. It then signs in as a Pro member, taps a pathway in
 * its category's list, builds the detail activity from the intent that tap started, and switches
 * its tabs. The second test types two words into the pathway search and checks whether the result
 * list shows and what the search history keeps. After each test the repository is released and the
 * user signed out, so neither test sees the other's state.
 */
package cn.sylatec.medicinehelper.article;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.pathway.detail.ClinicPathwayDetailActivity;
import cn.sylatec.medicinehelper.article.biz.pathway.list.ClinicPathwayCategoryListActivity;
import cn.sylatec.medicinehelper.article.biz.pathway.list.ClinicPathwaySpecificListActivity;
import cn.sylatec.medicinehelper.article.biz.pathway.search.ClinicPathwaySearchActivity;
import cn.sylatec.medicinehelper.article.biz.pathway.simple.ClinicPathwaySimpleActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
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
 * Clinical pathways: categories and lists from drug.db, the Pro lock, the summary page, a member's
 * download from the list and its two tabs, search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class PathwayJobTest {

    /**
     * A JUnit rule, so it is set up and torn down around every test method.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        // This runs before every test, so each activity built below finds the drug database
        // already in place.
        DrugDb.install();
    }

    @After
    public void release() {
        // Releasing the repository and then signing out keeps the member sign-in from the first
        // test out of the second.
        DataRepository.getInstance().release();
        UserTestSupport.signOut();
    }

    @Test
    public void categoriesAreLockedForNonMembersAndAMemberDownloadsAndReadsAPathwayFromTheList() throws Exception {
        // setup() drives the activity through create, start and resume, so the list starts loading
        // at once.
        ClinicPathwayCategoryListActivity categories =
                Robolectric.buildActivity(ClinicPathwayCategoryListActivity.class).setup().get();
        RecyclerView list = categories.findViewById(R.id.rv_clinic);
        // If the row count never reaches 2, the rethrown error carries the count, the latest toast
        // and the drugs directory, so a failure shows where loading stopped.
        try {
            assertTrue(await(() -> list.getAdapter().getItemCount() == 2));
        } catch (AssertionError e) {
            throw new AssertionError("rows=" + list.getAdapter().getItemCount() + " toast="
                    + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " db="
                    + cn.sylatec.medicinehelper.common.favorite.FilePaths.getDrugsDir());
        }
        // Robolectric does not lay views out on its own; measuring and laying out in a 1080x1920
        // frame makes the RecyclerView bind children, so getChildAt(0) returns the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View first = list.getChildAt(0);
        assertEquals("呼吸内科", ((TextView) first.findViewById(R.id.tv_cate_title)).getText().toString());
        // The lock shows because no member has signed in yet at this point.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_lock).getVisibility());

        // the summary, as a non-member reaches it from a row
        String title = "社区获得性肺炎临床路径（示例）";
        // The summary is built directly from createIntent with the pathway id and title, in place
        // of a tap on a row.
        ClinicPathwaySimpleActivity summary = Robolectric.buildActivity(ClinicPathwaySimpleActivity.class,
                ClinicPathwaySimpleActivity.createIntent(categories, "1", title)).setup().get();
        Screen.awaitShown(summary.getWindow().getDecorView(), title);
        assertEquals("年份：2019", ((TextView) summary.findViewById(R.id.pathway_info_yearView)).getText().toString());
        // A non-member gets the upgrade prompt here, not the pathway's content.
        assertEquals("开通专业版会员，立即查看", ((TextView) summary.findViewById(R.id.tv_guide_btn)).getText().toString());

        // a member taps the pathway in its category's list: it is downloaded and read
        ArticleTestSupport.signInAsProMember();
        ClinicPathwaySpecificListActivity pathways = Robolectric.buildActivity(ClinicPathwaySpecificListActivity.class,
                ClinicPathwaySpecificListActivity.createIntent(categories, "呼吸内科", 1)).setup().get();
        View row = Screen.rowOf(Screen.awaitShown(pathways.getWindow().getDecorView(), title));
        // The row must take less than half its parent's height, which catches a row stretched to
        // fill the list.
        assertTrue(row.getHeight() < ((View) row.getParent()).getHeight() / 2);
        row.performClick();
        // The click may start the detail screen only after its work finishes, so this waits on
        // peek; peek leaves the intent queued for getNextStartedActivity below.
        assertTrue(await(() -> shadowOf(pathways).peekNextStartedActivity() != null));
        ClinicPathwayDetailActivity detail = Robolectric.buildActivity(ClinicPathwayDetailActivity.class,
                shadowOf(pathways).getNextStartedActivity()).setup().get();
        View page = detail.getWindow().getDecorView();
        // each tab's catalog: 标准住院流程, then 表单
        detail.findViewById(R.id.iv_menu).performClick();
        // Opening the menu shows the catalog of the current tab, the first one.
        Screen.awaitShown(page, "三、标准住院日");
        // Switching to the second tab makes the catalog list that tab's entries.
        detail.findViewById(R.id.tab2).performClick();
        Screen.awaitShown(page, "住院第2～3天");
    }

    @Test
    public void searchFindsPathwaysByTitleAndKeepsOnlyFoundWordsInHistory() throws Exception {
        ClinicPathwaySearchActivity search = Robolectric.buildActivity(ClinicPathwaySearchActivity.class).setup().get();
        DrugsSearchView searchView = search.findViewById(R.id.search);
        RecyclerView results = search.findViewById(R.id.sch_rv);

        // a word no pathway holds: the result list stays hidden
        type(searchView, "无此疾病");
        // Absence can't be shown by one check, so for 1.5 seconds the main looper is idled every
        // 20 ms and the list must stay hidden each time; a late result would fail.
        long until = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < until) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(results.getVisibility() != View.VISIBLE);
            Thread.sleep(20);
        }

        type(searchView, "高血压");
        assertTrue(await(() -> results.getVisibility() == View.VISIBLE));
        // countRows counts data rows only, so exactly one pathway matched.
        assertEquals(1, countRows(results));
        // only the word that found something is kept as a search of type 5 (pathways)
        java.util.ArrayList<cn.sylatec.medicinehelper.common.model.HistoryItem> history =
                cn.sylatec.medicinehelper.common.model.HistoryItem.getHistoryMap(search, 5, 10);
        // One entry, even though up to 10 were asked for: the word that found nothing was not
        // stored.
        assertEquals(1, history.size());
        assertEquals("高血压", history.get(0).name);
    }

    /**
     * Sets the text, sends only an Enter key-down, then idles the main looper so whatever the key
     * posted runs before the caller checks.
     */
    private static void type(DrugsSearchView searchView, String text) {
        searchView.getEditTextView().setText(text);
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Rows of data, without the load-more row the adapter may add. */
    private static int countRows(RecyclerView list) {
        // The adapter's data list leaves out any footer rows the adapter adds, unlike
        // getItemCount.
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }
}
