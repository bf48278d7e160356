/*
 * Drives the disease flows under Robolectric: the category tab reads drug.db, a tapped category
 * pushes DiseaseListFragment, and a tapped disease starts DiseaseDetailActivity. Its bundled page
 * is played by hand over the JavaScript bridge: pageInit returns the sections, and redirect calls
 * start further activities. Sections and search results come from the ServerRule server, so each
 * test relies on that rule, the installed database and the computation scheduler swapped in setUp.
 * The search tests type into the box and advance the test clock past its wait before reading
 * results.
 */
package cn.sylatec.medicinehelper.drug.biz.disease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.ComponentDrugListActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugTestSupport;
import cn.sylatec.medicinehelper.drug.biz.uptodate.UtdOutlineActivity;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.MainLooper;
import cn.sylatec.testing.ServerRule;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the disease tab: the categories of drug.db, a category's diseases, the detail page
 * (disease.html) with the server's sections, its diagnosis, an ingredient's products and the UpToDate topic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DiseaseJobTest {

    /**
     * Serves the disease detail and search requests these tests make.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /** The search box waits for typing to pause on the computation scheduler: this clock stands for it. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        // Every computation-scheduler task now runs on the TestScheduler, so delayed work such as
        // the search box's pause runs only when clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Puts drug.db in place before any screen queries it; categories, diseases and ingredient
        // products are read from it.
        DrugDb.install();
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so later tests do not keep the test clock.
        RxJavaPlugins.reset();
        // Closes the shared helper's database after each test.
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Plays the page's load-time pageInit call with callback id 1. Idling the main looper lets the
     * app answer, and the answer is read back as the web view's last loaded URL, so the caller
     * gets the reply text to search.
     */
    private static String pageInitAnswer(WebView page) {
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(page).getJavascriptInterface("Android_DXYJSBridge");
        bridge.invoke("pageInit", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * A RecyclerView creates its row views only when laid out; an exact 1080x1920 measure and
     * layout gives getChildAt real rows to read and click.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void aCategoryListsItsDiseasesAndADiseaseOpensItsPageAndLinks() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.fl_container);
        host.setContentView(container);
        DiseaseCategoryFragment tab = DiseaseCategoryFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, tab).commitNow();
        // Runs main-looper tasks posted up to 400 ms ahead, so work the tab posts with a delay is
        // done before its list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView categories = tab.getView().findViewById(R.id.rv_drug_category);
        // Polls until the category rows arrive instead of assuming one idle is enough.
        MainLooper.await(() -> categories.getAdapter().getItemCount() > 0);
        // The test drug.db holds two categories, the first being 呼吸系统疾病.
        assertEquals(2, categories.getAdapter().getItemCount());
        layout(categories);
        TextView first = categories.getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("呼吸系统疾病", first.getText().toString());

        categories.getChildAt(0).performClick();
        // The click commits DiseaseListFragment in a transaction; running pending transactions
        // lets findFragmentByTag find it by its class name.
        host.getSupportFragmentManager().executePendingTransactions();
        Fragment diseases = host.getSupportFragmentManager().findFragmentByTag(DiseaseListFragment.class.getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rows = diseases.getView().findViewById(R.id.recyclerview);
        MainLooper.await(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Clicks the row whose title text is 社区获得性肺炎, which must start the detail screen.
        DrugTestSupport.tapRow(rows, R.id.tv_title, "社区获得性肺炎");
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(DiseaseDetailActivity.class.getName(), open.getComponent().getClassName());

        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        // Waits for the detail screen to load a page; it must be the bundled disease.html.
        MainLooper.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("disease.html"));

        // the sections the page shows: the server's, which knows drug.db's diseases
        String answer = pageInitAnswer(page);
        // Each string must appear somewhere in the pageInit reply; the list spans the reply's
        // sections, drugs and guideline.
        for (String shown : new String[] {"在医院外罹患的感染性肺实质炎症", "新近出现咳嗽、咳痰、发热", "需与肺结核、肺癌、肺血栓栓塞症相鉴别",
                "阿莫西林", "头孢克肟", "胸部X线", "成人社区获得性肺炎的治疗", "成人社区获得性肺炎诊治指南（示例）"}) {
            assertTrue(shown + " in " + answer, answer.contains(shown));
        }
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(page).getJavascriptInterface("Android_DXYJSBridge");
        // Type 7 with an empty id opens CurePlanActivity, which carries the diagnosis text as its
        // content extra.
        bridge.invoke("redirectFromDisease", "{\"type\":\"7\",\"id\":\"\"}", -1);
        Intent diagnosis = shadowOf(detail).getNextStartedActivity();
        assertEquals(CurePlanActivity.class.getName(), diagnosis.getComponent().getClassName());
        assertEquals("新近出现咳嗽、咳痰、发热，胸部影像学可见新出现的浸润影。", diagnosis.getStringExtra("content"));

        // an ingredient of the treatment lists drug.db's products that hold it
        bridge.invoke("redirectFromDisease", "{\"type\":\"1\",\"id\":\"1\"}", -1);
        Intent products = shadowOf(detail).getNextStartedActivity();
        assertEquals(ComponentDrugListActivity.class.getName(), products.getComponent().getClassName());
        ComponentDrugListActivity drugs = Robolectric.buildActivity(ComponentDrugListActivity.class, products).setup().get();
        RecyclerView drugRows = drugs.findViewById(R.id.rv_drug);
        MainLooper.await(() -> drugRows.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("阿莫西林胶囊", "阿莫西林颗粒"), DrugTestSupport.rowTexts(drugRows, R.id.tv_drug_name));

        // the UpToDate topic opens its outline
        bridge.invoke("redirectFromDisease", "{\"type\":\"4\",\"id\":\"9001\"}", -1);
        Intent utd = shadowOf(detail).getNextStartedActivity();
        assertEquals(UtdOutlineActivity.class.getName(), utd.getComponent().getClassName());
        assertEquals("9001", utd.getStringExtra("topicId"));
    }

    @Test
    public void theSearchFindsADiseaseOnTheServerAndItsPageHoldsTheServersSections() {
        SearchDiseaseActivity search = Robolectric.buildActivity(SearchDiseaseActivity.class).setup().get();
        DrugsSearchView box = search.findViewById(R.id.search);
        box.getEditTextView().setText("肺炎");
        // Advancing 600 ms fires the search box's pause, so the query for 肺炎 is sent.
        clock.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        RecyclerView results = search.findViewById(R.id.sch_rv);
        MainLooper.await(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        layout(results);
        assertEquals("社区获得性肺炎", ((TextView) results.getChildAt(0).findViewById(R.id.tv_item_name)).getText().toString());
        results.getChildAt(0).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        // The result row carries the server's disease id 12, and the detail opened from it must
        // show the server's sections too.
        assertEquals("12", open.getStringExtra("id"));

        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        MainLooper.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        String answer = pageInitAnswer(page);
        assertTrue(answer, answer.contains("在医院外罹患的感染性肺实质炎症"));
        // the server's related ingredients
        assertTrue(answer, answer.contains("cureDrugComponents") && answer.contains("头孢克肟"));
    }

    @Test
    public void aSearchTheServerFindsNothingForShowsOnlyTheNoResultView() {
        SearchDiseaseActivity search = Robolectric.buildActivity(SearchDiseaseActivity.class).setup().get();
        DrugsSearchView box = search.findViewById(R.id.search);
        // A query the server has no disease for.
        box.getEditTextView().setText("无此疾病");
        clock.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        // await must return true once the no-result view shows; by then the loading view must be
        // hidden as well.
        assertTrue(MainLooper.await(() -> search.findViewById(R.id.sch_no_rst).isShown()));
        assertFalse(search.findViewById(R.id.loading).isShown());
    }
}
