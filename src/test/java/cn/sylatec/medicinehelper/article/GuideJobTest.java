package cn.sylatec.medicinehelper.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.guide.GuideDetailActivity;
import cn.sylatec.medicinehelper.article.biz.guide.GuideListActivity;
import cn.sylatec.medicinehelper.article.biz.guide.GuidePDFDownloadActivity;
import cn.sylatec.medicinehelper.article.biz.guide.SearchGuideActivity;
import cn.sylatec.medicinehelper.article.biz.guide.SimpleGuideActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Guides (jobs 27-29): a category's list, search, and the summary with favourite, download and reading.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class GuideJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void signOut() {
        ArticleTestSupport.signOut();
    }

    @Test
    public void categoryListShowsItsGuides() throws Exception {
        Intent intent = GuideListActivity.newIntent(RuntimeEnvironment.getApplication(), "呼吸系统", "1", 1);
        GuideListActivity activity = Robolectric.buildActivity(GuideListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_load_more);
        ArticleTestSupport.await(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() > 0);
        assertEquals("呼吸系统", activity.<TextView>findViewById(R.id.title).getText().toString());
    }

    @Test
    public void searchFindsGuidesAndNothingForAnUnknownWord() throws Exception {
        SearchGuideActivity search = Robolectric.buildActivity(SearchGuideActivity.class).setup().get();
        DrugsSearchView searchView = search.findViewById(R.id.search);
        RecyclerView results = search.findViewById(R.id.sch_rv);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) results.getAdapter();

        type(searchView, "肺炎");
        ArticleTestSupport.await(() -> adapter.getData().size() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());

        // a word no guide holds: the list empties and only the word that found something is kept
        type(searchView, "无此指南");
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(adapter.getData().isEmpty());
            Thread.sleep(20);
        }
        java.util.ArrayList<cn.sylatec.medicinehelper.common.model.HistoryItem> history =
                cn.sylatec.medicinehelper.common.model.HistoryItem.getHistoryMap(search, 4, 10);
        assertEquals(1, history.size());
        assertEquals("肺炎", history.get(0).name);
    }

    @Test
    public void summaryIsFavouredAndTheReaderLoadsTheGuidePage() throws Exception {
        long guideId = 801;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleGuideActivity.class)
                .putExtra("id", guideId).putExtra("title", "中国成人社区获得性肺炎诊断和治疗指南");
        SimpleGuideActivity summary = Robolectric.buildActivity(SimpleGuideActivity.class, intent).setup().get();
        summary.findViewById(R.id.ll_favor).performClick();
        assertTrue(FavoriteManager.isFavorite(summary, 2, String.valueOf(guideId)));
        summary.findViewById(R.id.ll_favor).performClick();
        assertFalse(FavoriteManager.isFavorite(summary, 2, String.valueOf(guideId)));

        cn.sylatec.medicinehelper.common.model.GuideItem item = new cn.sylatec.medicinehelper.common.model.GuideItem();
        item.id = guideId;
        item.title = "中国成人社区获得性肺炎诊断和治疗指南";
        GuideDetailActivity detail = Robolectric.buildActivity(GuideDetailActivity.class,
                GuideDetailActivity.createIntent(summary, item)).setup().get();
        String loaded = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.endsWith("guide.html"));
    }

    @Test
    public void pdfDownloadKeepsTheFileAndReportsSuccess() throws Exception {
        ArticleTestSupport.signInAsProMember();
        long guideId = 801;
        File kept = new File(FilePaths.getVersionedGuidePath(guideId));
        kept.delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidePDFDownloadActivity.class)
                .putExtra("id", guideId).putExtra("title", "指南").putExtra("pdf_type", 1001);
        ActivityController<GuidePDFDownloadActivity> controller =
                Robolectric.buildActivity(GuidePDFDownloadActivity.class, intent).setup();
        GuidePDFDownloadActivity download = controller.get();
        ArticleTestSupport.await(download::isFinishing);
        assertTrue(shadowOf(download).getResultIntent().getBooleanExtra("G_PDF_DLD_OK", false));
        assertTrue(kept.isFile());
        assertTrue(kept.length() > 0);
    }

    private static void type(DrugsSearchView searchView, String text) {
        searchView.getEditTextView().setText(text);
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
