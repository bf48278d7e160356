/*
 * Runs the guide screens against a freshly installed drug.db and the test server. It covers the
 * guide tab and the newest and category lists it leads to, the department browser and its
 * remembered choice, the empty state for a disease with no guide, search with its history, and a
 * disease's guide list leading to the summary with favourite and reading. PDF guides are also
 * covered: one downloaded for a Pro member and then reused from the kept file, and one that offers
 * Pro to an account without it. Most steps build the next activity from the intent the previous
 * screen started, then poll with Screen helpers or await until the expected text shows.
 */
package cn.sylatec.medicinehelper.article;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.guide.ComprehensiveGuideFragment;
import cn.sylatec.medicinehelper.article.biz.guide.DepartmentGuidesActivity;
import cn.sylatec.medicinehelper.article.biz.guide.GuideDetailActivity;
import cn.sylatec.medicinehelper.article.biz.guide.GuideListActivity;
import cn.sylatec.medicinehelper.article.biz.guide.GuidePDFDownloadActivity;
import cn.sylatec.medicinehelper.article.biz.guide.SearchGuideActivity;
import cn.sylatec.medicinehelper.article.biz.guide.SimpleGuideActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.reader.PdfDocumentActivity;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;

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
 * Guides: the guide tab's newest guides, a category's and a department's list, search, and a
 * disease's guides leading to the summary with favourite, download and reading; a PDF guide read in the PDF reader,
 * or, not being free, offered Pro.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class GuideJobTest {

    /**
     * Every test here reads guides, departments and downloads from this server.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh drug.db, so disease ids such as 11, 12 and 202 resolve to
        // the same sample diseases.
        DrugDb.install();
    }

    @After
    public void signOut() {
        // Releases the repository singleton and the session, so cached data and the signed-in user
        // do not carry into the next test.
        cn.sylatec.medicinehelper.common.data.DataRepository.getInstance().release();
        UserTestSupport.signOut();
    }

    @Test
    public void guideTabShowsTheNewestGuidesAndLeadsToSpecialsAndDepartments() throws Exception {
        android.support.v7.app.AppCompatActivity host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        // The theme is set right after setup, before the fragment is added, so the fragment
        // inflates its views under it.
        host.setTheme(R.style.AppTheme_NoActionBar);
        ComprehensiveGuideFragment tab = ComprehensiveGuideFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        View root = tab.getView();
        // 最新指南: the newest guides of all departments, and its 更多 lists them all
        Screen.awaitShown(root, "ADA 糖尿病医学诊疗标准解读");
        TextView topic = root.findViewById(R.id.tv_topic_title);
        assertEquals("呼吸系统", topic.getText().toString());
        root.findViewById(R.id.rl_more_new_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GuideListActivity newest = Robolectric.buildActivity(GuideListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Screen.awaitShown(newest.getWindow().getDecorView(), "ADA 糖尿病医学诊疗标准解读");

        // the special opens its category's guides
        root.findViewById(R.id.special_guide).performClick();
        Intent listIntent = shadowOf(host).getNextStartedActivity();
        GuideListActivity list = Robolectric.buildActivity(GuideListActivity.class, listIntent).setup().get();
        Screen.awaitShown(list.getWindow().getDecorView(), "成人社区获得性肺炎诊治指南（示例）");

        // the department entrance opens the browser by department, all departments newest first, a row a guide
        root.findViewById(R.id.rl_dep_entrance).performClick();
        Intent depIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(DepartmentGuidesActivity.class.getName(), depIntent.getComponent().getClassName());
        DepartmentGuidesActivity departments = Robolectric.buildActivity(DepartmentGuidesActivity.class, depIntent).setup().get();
        View screen = departments.getWindow().getDecorView();
        assertEquals("全部科室", departments.<TextView>findViewById(R.id.all_section).getText().toString());
        assertEquals("最新", departments.<TextView>findViewById(R.id.newest).getText().toString());
        View row = Screen.rowOf(Screen.awaitShown(screen, "ADA 糖尿病医学诊疗标准解读"));
        // A row must take under half of its list's height. This shows that each guide gets its own
        // row rather than one tall block.
        assertTrue(row.getHeight() < ((View) row.getParent()).getHeight() / 2);

        // a department (内科 › 心血管内科) lists the guides of its categories only
        departments.findViewById(R.id.all_section).performClick();
        // The department chooser is a popup window. The latest one is taken, and a parent
        // department is picked before the child inside it.
        View sections = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Screen.rowOf(Screen.awaitShown(sections, "内科")).performClick();
        Screen.rowOf(Screen.awaitShown(sections, "心血管内科")).performClick();
        // The diabetes guide must disappear before the hypertension one is checked. Otherwise a
        // list that only added rows would also pass.
        Screen.awaitGone(screen, "ADA 糖尿病医学诊疗标准解读");
        Screen.awaitShown(screen, "高血压防治指南（示例）");
        assertEquals("心血管内科", departments.<TextView>findViewById(R.id.all_section).getText().toString());
    }

    @Test
    public void theDepartmentChosenLastTimeIsTheOneListedWhenTheBrowserIsOpenedAgain() throws Exception {
        // The choice is saved when the first browser picks a department. The second instance below
        // is built without any extras, so only that stored choice can explain its label and list.
        DepartmentGuidesActivity first = Robolectric.buildActivity(DepartmentGuidesActivity.class).setup().get();
        View screen = first.getWindow().getDecorView();
        Screen.awaitShown(screen, "ADA 糖尿病医学诊疗标准解读");
        first.findViewById(R.id.all_section).performClick();
        View sections = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Screen.rowOf(Screen.awaitShown(sections, "内科")).performClick();
        Screen.rowOf(Screen.awaitShown(sections, "心血管内科")).performClick();
        Screen.awaitShown(screen, "高血压防治指南（示例）");

        // opened again: the label and the list are both the department's
        DepartmentGuidesActivity again = Robolectric.buildActivity(DepartmentGuidesActivity.class).setup().get();
        View page = again.getWindow().getDecorView();
        Screen.awaitShown(page, "高血压防治指南（示例）");
        assertEquals("心血管内科", again.<TextView>findViewById(R.id.all_section).getText().toString());
        // The new instance shows only the chosen department's guides, with no guides from the full
        // list mixed in.
        assertNull(Screen.shown(page, "ADA 糖尿病医学诊疗标准解读"));
    }

    @Test
    public void aDiseaseWithoutGuidesShowsThatThereIsNoneInsteadOfLoading() throws Exception {
        // the state pages the app (MyApplication) sets up
        StatusController.setDefaultLayouts(R.layout.pager_no_network, R.layout.pager_empty,
                R.layout.pager_no_serach_result, R.layout.pager_loading, R.layout.pager_error);
        try {
            // 急性上呼吸道感染 (drug.db disease 11) has no guide
            Navigator.openGuideList(301, 11L);
            shadowOf(Looper.getMainLooper()).idle();
            GuideListActivity list = Robolectric.buildActivity(GuideListActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            View page = list.getWindow().getDecorView();
            // The empty page has to appear, and the loading page must not remain beside it.
            Screen.awaitShown(page, "暂无内容");
            assertNull(Screen.shown(page, "正在加载…"));
        } finally {
            StatusController.setDefaultLayouts(0, 0, 0, 0, 0);
        }
    }

    @Test
    public void searchFindsGuidesAndNothingForAnUnknownWord() throws Exception {
        SearchGuideActivity search = Robolectric.buildActivity(SearchGuideActivity.class).setup().get();
        DrugsSearchView searchView = search.findViewById(R.id.search);
        RecyclerView results = search.findViewById(R.id.sch_rv);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) results.getAdapter();

        // The first search must return results before the unknown word is tried, so the empty list
        // that follows comes from that word.
        type(searchView, "肺炎");
        assertTrue(await(() -> adapter.getData().size() > 0));
        assertEquals(View.VISIBLE, results.getVisibility());

        // a word no guide holds: the list empties and only the word that found something is kept
        type(searchView, "无此指南");
        // For two seconds of wall time, the looper is idled again and again while the list must
        // stay empty. This shows that no late answer refills it, not just that it is empty at one
        // moment.
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(adapter.getData().isEmpty());
            Thread.sleep(20);
        }
        java.util.ArrayList<cn.sylatec.medicinehelper.common.model.HistoryItem> history =
                cn.sylatec.medicinehelper.common.model.HistoryItem.getHistoryMap(search, 4, 10);
        // Only the word that found guides was saved, so history holds a single entry.
        assertEquals(1, history.size());
        assertEquals("肺炎", history.get(0).name);
    }

    @Test
    public void aDiseasesGuidesLeadToTheSummaryWhoseDownloadIsRead() throws Exception {
        UserTestSupport.signIn();
        // the disease page's 查看全部指南 (社区获得性肺炎, drug.db disease 12)
        Navigator.openGuideList(301, 12L);
        shadowOf(Looper.getMainLooper()).idle();
        GuideListActivity list = Robolectric.buildActivity(GuideListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        String title = "成人社区获得性肺炎诊治指南（示例）";
        Screen.rowOf(Screen.awaitShown(list.getWindow().getDecorView(), title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent summaryIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The summary is opened with this extra set to 1 when reached from a disease's guide list.
        assertEquals(1, summaryIntent.getIntExtra("ft", -1));
        SimpleGuideActivity summary = Robolectric.buildActivity(SimpleGuideActivity.class, summaryIntent).setup().get();
        View page = summary.getWindow().getDecorView();
        Screen.awaitShown(page, title);
        Screen.awaitShown(page, "成人社区获得性肺炎的诊断、病情评估与经验性抗感染治疗。");

        summary.findViewById(R.id.ll_favor).performClick();
        // Two clicks on the same control must add the favourite and then remove it, with guide id
        // 1 under the same arguments each time.
        assertTrue(FavoriteManager.isFavorite(summary, 2, "1"));
        summary.findViewById(R.id.ll_favor).performClick();
        assertFalse(FavoriteManager.isFavorite(summary, 2, "1"));

        // 阅读指南 downloads the guide and opens it: its body's headings are the reader's catalog
        summary.findViewById(R.id.tv_guide_btn).performClick();
        // The download runs in the background, so the reader's start is polled for.
        assertTrue(await(() -> shadowOf(summary).peekNextStartedActivity() != null));
        GuideDetailActivity reader = Robolectric.buildActivity(GuideDetailActivity.class,
                shadowOf(summary).getNextStartedActivity()).setup().get();
        reader.findViewById(R.id.iv_menu).performClick();
        // The reader's catalog is built from the downloaded body's headings, so this heading shows
        // only after the download was parsed.
        Screen.awaitShown(reader.getWindow().getDecorView(), "经验性抗感染治疗");
    }

    @Test
    public void aPdfGuideIsDownloadedForTheReaderAndThenReadFromTheKeptFile() throws Exception {
        // The member is Pro both on the server and locally, so the non-free PDF may be downloaded.
        ArticleTestSupport.signInAsProMember();
        String title = "ADA 糖尿病医学诊疗标准解读";
        File kept = new File(FilePaths.getVersionedGuidePath(803));
        // The kept file is deleted first, so the first tap has to download it. This is what makes
        // the second tap's reuse meaningful.
        kept.delete();
        SimpleGuideActivity summary = summaryFromDiseaseGuides(202L, title);

        // 阅读指南 downloads the PDF, and the reader shows the guide's title and the kept file
        Screen.awaitShown(summary.getWindow().getDecorView(), "阅读指南").performClick();
        assertTrue(await(() -> shadowOf(summary).peekNextStartedActivity() != null));
        GuidePDFDownloadActivity download = Robolectric.buildActivity(GuidePDFDownloadActivity.class,
                shadowOf(summary).getNextStartedActivity()).setup().get();
        // The download screen finishes on its own once the file is written. Only then is the kept
        // file checked and the reader expected.
        assertTrue(await(download::isFinishing));
        assertTrue(kept.isFile());
        readerShows(title, kept);

        // a second tap opens the kept file in the reader, without a new download
        Screen.awaitShown(summary.getWindow().getDecorView(), "阅读指南").performClick();
        // The second tap must go straight to the reader. readerShows checks that exactly one
        // activity was started, so a fresh download screen would fail there.
        readerShows(title, kept);
    }

    @Test
    public void aPdfGuideThatIsNotFreeOffersProToAnAccountWithoutIt() throws Exception {
        // A second account without Pro, so the summary's button offers membership instead of
        // reading.
        UserTestSupport.signIn("nurse_wang", "Passw0rd2");
        SimpleGuideActivity summary = summaryFromDiseaseGuides(202L, "ADA 糖尿病医学诊疗标准解读");
        Screen.awaitShown(summary.getWindow().getDecorView(), "开通会员后阅读").performClick();
        assertTrue(await(() -> summary.getSupportFragmentManager().findFragmentByTag("ProPayDialog") != null));
        // The offer is a dialog fragment. No activity starts, and the PDF is never written.
        assertNull(shadowOf(summary).getNextStartedActivity());
        assertFalse(new File(FilePaths.getVersionedGuidePath(803)).exists());
    }

    /** The disease page's 查看全部指南, then the guide's row: its summary, once it shows the title. */
    private static SimpleGuideActivity summaryFromDiseaseGuides(long diseaseId, String title) throws Exception {
        // 301 is the same first argument every disease-guide opening in this class uses. Idling
        // the main looper lets work posted by the navigation run before the started intent is
        // taken from the application.
        Navigator.openGuideList(301, diseaseId);
        shadowOf(Looper.getMainLooper()).idle();
        GuideListActivity list = Robolectric.buildActivity(GuideListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Screen.rowOf(Screen.awaitShown(list.getWindow().getDecorView(), title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleGuideActivity summary = Robolectric.buildActivity(SimpleGuideActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Screen.awaitShown(summary.getWindow().getDecorView(), title);
        return summary;
    }

    /** The next screen is the PDF reader, showing the title and the kept file. */
    private static void readerShows(String title, File kept) throws Exception {
        // Polls for the start, then takes it and asserts that nothing else was started after it.
        // The reader's page must show the title, the kept file's name and its size in bytes, which
        // ties the reader to that exact file.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfDocumentActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        View reader = Robolectric.buildActivity(PdfDocumentActivity.class, intent).setup().get().getWindow().getDecorView();
        Screen.awaitShown(reader, title);
        Screen.awaitShown(reader, kept.getName());
        Screen.awaitShown(reader, kept.length() + " 字节");
    }

    /**
     * Sets the text and dispatches only an Enter key-down, which is what submits the search.
     * Idling afterwards runs whatever the search posted to the main looper.
     */
    private static void type(DrugsSearchView searchView, String text) {
        searchView.getEditTextView().setText(text);
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
