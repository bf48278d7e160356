package cn.sylatec.medicinehelper.drug.biz.disease;

import static org.junit.Assert.assertEquals;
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
import cn.sylatec.medicinehelper.drug.biz.DrugbTestSupport;
import cn.sylatec.testing.ServerRule;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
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
 * Job 17 from the disease tab: the categories of drug.db, a category's diseases, the detail page
 * (disease.html, here from drug.db: the server knows no disease of that id) and its treatment text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DiseaseJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    /** The search box waits for typing to pause on the computation scheduler: this clock stands for it. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        DrugbTestSupport.installDrugDb();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    private static String pageInitAnswer(WebView page) {
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(page).getJavascriptInterface("Android_DXYJSBridge");
        bridge.invoke("pageInit", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void aCategoryListsItsDiseasesAndADiseaseOpensItsPageAndTreatment() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.fl_container);
        host.setContentView(container);
        DiseaseCategoryFragment tab = DiseaseCategoryFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView categories = tab.getView().findViewById(R.id.rv_drug_category);
        DrugbTestSupport.waitUntil(() -> categories.getAdapter().getItemCount() > 0);
        assertEquals(2, categories.getAdapter().getItemCount());
        layout(categories);
        TextView first = categories.getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("呼吸系统疾病", first.getText().toString());

        categories.getChildAt(0).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        Fragment diseases = host.getSupportFragmentManager().findFragmentByTag(DiseaseListFragment.class.getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rows = diseases.getView().findViewById(R.id.recyclerview);
        DrugbTestSupport.waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals(2, rows.getAdapter().getItemCount());
        layout(rows);
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(DiseaseDetailActivity.class.getName(), open.getComponent().getClassName());

        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        DrugbTestSupport.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("disease.html"));

        // the page asks for its data (the server's, which knows drug.db's diseases), then for the treatment
        String answer = pageInitAnswer(page);
        assertTrue(answer, answer.contains("由病毒或细菌引起的上呼吸道急性炎症"));
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(page).getJavascriptInterface("Android_DXYJSBridge");
        bridge.invoke("redirectFromDisease", "{\"type\":\"3\",\"id\":\"\"}", -1);
        Intent cure = shadowOf(detail).getNextStartedActivity();
        assertEquals(CurePlanActivity.class.getName(), cure.getComponent().getClassName());
        assertEquals("以对症治疗为主，发热可用解热镇痛药；细菌感染时选用抗菌药。", cure.getStringExtra("content"));
    }

    @Test
    public void theSearchFindsADiseaseOnTheServerAndItsPageHoldsTheServersSections() {
        SearchDiseaseActivity search = Robolectric.buildActivity(SearchDiseaseActivity.class).setup().get();
        DrugsSearchView box = search.findViewById(R.id.search);
        box.getEditTextView().setText("肺炎");
        clock.advanceTimeBy(600, TimeUnit.MILLISECONDS);
        RecyclerView results = search.findViewById(R.id.sch_rv);
        DrugbTestSupport.waitUntil(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        layout(results);
        assertEquals("社区获得性肺炎", ((TextView) results.getChildAt(0).findViewById(R.id.tv_item_name)).getText().toString());
        results.getChildAt(0).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("12", open.getStringExtra("id"));

        DiseaseDetailActivity detail = Robolectric.buildActivity(DiseaseDetailActivity.class, open).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        DrugbTestSupport.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        String answer = pageInitAnswer(page);
        assertTrue(answer, answer.contains("在医院外罹患的感染性肺实质炎症"));
        // the server's related ingredients
        assertTrue(answer, answer.contains("cureDrugComponents") && answer.contains("头孢克肟"));
    }
}
