/*
 * Drives evidence-based medicine end to end: the home fragment opens search, a search shows one
 * drug's sections, and a section opens the detail page. The detail page gets its HTML body by
 * answering the page's pageInit call, and tapping a section title's tip opens the matching info
 * page. The first test passes the same intents from each step to the next through Robolectric's
 * started-activity queue. The second test installs global state layouts, so a finally block resets
 * them.
 */
package cn.sylatec.medicinehelper.drug.biz.evidence;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.EvidenceMedicineItem;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.medicinehelper.drug.biz.HybridPageTestSupport;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Evidence-based medicine from the home page: a drug's sections, its detail page built from them, and its tips. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class EbmJobTest {

    /**
     * JUnit rule run around each test; the searches and pages below depend on what it serves.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aSingleHitListsItsSectionsAndTheDetailShowsThemDecrypted() throws Exception {
        AppCompatActivity home = DrugcTestSupport.home();
        EbmHomeFragment ebm = EbmHomeFragment.create();
        // commitNow attaches the fragment at once, so its view exists for the click on the next
        // line.
        home.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, ebm).commitNow();
        ebm.getView().findViewById(R.id.search).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        EbmSearchActivity search = Robolectric.buildActivity(EbmSearchActivity.class, open).setup().get();

        DrugsSearchView box = search.findViewById(R.id.search);
        box.getEditTextView().setText("二甲双胍");
        // A key-down Enter on the edit text runs the search; the results arrive later, so the
        // count is polled with await.
        box.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView results = search.findViewById(R.id.rl_result);
        // the one drug found is replaced by one entry per section it has, pharmacokinetics folded into one
        assertTrue(await(() -> ((BaseQuickAdapter<?, ?>) results.getAdapter()).getData().size() == 8));
        @SuppressWarnings("unchecked")
        List<EvidenceMedicineItem> entries = ((BaseQuickAdapter<EvidenceMedicineItem, ?>) results.getAdapter()).getData();
        // Entry 0 is the drug name with "全部", entry 2 is the folded pharmacokinetics entry, and
        // entry 3 carries postLabelId 4, the section the tap below opens.
        assertEquals("二甲双胍 全部", entries.get(0).cnName);
        assertEquals("二甲双胍 药物代谢动力学数据", entries.get(2).cnName);
        assertEquals(4, entries.get(3).postLabelId);

        // Tapping row 3 does two things checked here: it starts the detail with innId "103" and it
        // records the drug name as the newest history entry.
        DrugcTestSupport.tapRow(results, 3);
        Intent detailIntent = shadowOf(search).getNextStartedActivity();
        assertEquals("103", detailIntent.getStringExtra("innId"));
        List<HistoryItem> history = HistoryItem.getHistoryMap(search, 9, 10);
        assertEquals("二甲双胍", history.get(0).name);

        EbmDetailActivity detail = Robolectric.buildActivity(EbmDetailActivity.class, detailIntent).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        // The page URL is set asynchronously, so await polls it; String.valueOf turns a
        // not-yet-loaded null into "null" instead of throwing.
        assertTrue(await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("detail_specification.html")));
        // askPage sends pageInit to the page's bridge and parses the answer; the body must already
        // be plain HTML, with headings, reference links, instruction links and the numbered
        // reference list.
        String body = DrugcTestSupport.askPage(page, "pageInit").getString("body");
        assertTrue(body, body.contains("<h2>成人剂量</h2><div class=\"content\">起始 500 mg 口服 每日2次，随餐；最大 2000 mg/日。</div>"));
        assertTrue(body, body.contains("<span class=\"title\">T1/2</span><span class=\"text\">6.2 h</span>"));
        assertTrue(body, body.contains("胃肠道反应常见<a href=#1>[1]</a>"));
        assertTrue(body, body.contains("<a class=\"instruction\" data-id=\"4101\">多囊卵巢综合征</a>"));
        assertTrue(body, body.contains("<p id=\"2\">2. Salpeter SR"));

        // the tips of the two sections' titles (the page sends a title's tap as the method it names) open their notes
        String script = HybridPageTestSupport.page("dxy_hybrid/detail_specification.html").html();
        // Each row holds the h2 class, the bridge method the page script binds to it, the info
        // page title expected, and a phrase in that page's body.
        String[][] tips = {{"adverseEffects", "redirectAdverseEffects", "不良反应", "不良反应发生率说明"},
                {"pharmacokinetic", "redirectPharmacokinetic", "药物代谢动力学数据", "口服生物利用度"}};
        for (String[] tip : tips) {
            assertTrue(body.contains("<h2 class=\"" + tip[0] + "\">") && script.contains("['h2." + tip[0] + "', '" + tip[1] + "']"));
            ((WebViewJsBridge) shadowOf(page).getJavascriptInterface("Android_DXYJSBridge")).invoke(tip[1], "{}", -1);
            EbmInfoActivity info = Robolectric.buildActivity(EbmInfoActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
            assertEquals(tip[2], ((TextView) info.findViewById(R.id.title)).getText().toString());
            String text = DrugcTestSupport.askPage(info.findViewById(R.id.webview), "pageInit").getString("body");
            assertTrue(text, text.contains(tip[3]));
        }
    }

    @Test
    public void aDrugWithoutEvidenceShowsNoContentInsteadOfLoadingForever() throws Exception {
        // the state pages the app's MyApplication installs at start
        StatusController.setDefaultLayouts(R.layout.pager_no_network, R.layout.pager_empty,
                R.layout.pager_no_serach_result, R.layout.pager_loading, R.layout.pager_error);
        // The try/finally resets the default layouts to 0, so later tests in the same JVM do not
        // inherit these state pages.
        try {
            // the stand-in holds no evidence for 阿莫西林 (ingredient 1), so its answer holds no item
            EbmDetailActivity detail = Robolectric.buildActivity(EbmDetailActivity.class,
                    EbmDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "阿莫西林", "1", 3)).setup().get();
            // awaitShown waits until "暂无内容" is visible, which fails if the page stays on its
            // loading state.
            Screen.awaitShown(detail.getWindow().getDecorView(), "暂无内容");
        } finally {
            StatusController.setDefaultLayouts(0, 0, 0, 0, 0);
        }
    }
}
