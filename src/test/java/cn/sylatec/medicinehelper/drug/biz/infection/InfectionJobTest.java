/*
 * Drives the anti-infective home and search. Without Pro, the spectrum rows open the pay dialog
 * and the liver table opens nothing. With Pro set in the user store, the liver table page loads
 * and its picture link starts the picture activity. Search for 肺炎 returns a disease and a
 * pathogen; tapping the disease, or just its name, swaps the list for its special situations, and
 * the treatment and pathogen pages answer pageInit with their sections. Each screen is reached
 * through started intents or flushed fragment transactions.
 */
package cn.sylatec.medicinehelper.drug.biz.infection;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.Infection;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.medicinehelper.drug.biz.HybridPageTestSupport;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The anti-infective home, its search down to a treatment and a pathogen, the Pro locks and the liver table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class InfectionJobTest {

    /**
     * JUnit rule run around each test; the searches and detail pages below depend on what it
     * serves.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Unchecked cast of the adapter's data; callers pick T with an explicit witness when reading
     * fields, or read rows as plain objects as the spectrum list does with its strings.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(RecyclerView list) {
        return (List<T>) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    @Test
    public void homeOpensSearchAndTheSpectrumListWhoseRowsAndTheLiverTableAskForPro() throws Exception {
        AppCompatActivity home = DrugcTestSupport.home();
        InfectionHomeFragment infection = InfectionHomeFragment.newInstance();
        home.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, infection).commitNow();
        View root = infection.getView();

        root.findViewById(R.id.search).performClick();
        assertEquals(InfectionSearchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        root.findViewById(R.id.rl_anti).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // The row click commits a transaction that is flushed above, and the fragment is found by
        // its class-name tag.
        AntiBacteriaFragment spectrum = (AntiBacteriaFragment) home.getSupportFragmentManager()
                .findFragmentByTag(AntiBacteriaFragment.class.getName());
        RecyclerView classes = spectrum.getView().findViewById(R.id.rv_infection_list);
        // The spectrum list holds seven class names as plain strings, the first "青霉素".
        assertEquals(7, rows(classes).size());
        assertEquals("青霉素", rows(classes).get(0));
        DrugcTestSupport.tapRow(classes, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        // the pay dialog instead of the spectrum (it sends somebody not signed in to sign in first)
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ProPayDialog"));
        Intent next = shadowOf(home).getNextStartedActivity();
        // Either nothing was started or something other than the spectrum detail was (such as a
        // sign-in page), so both cases pass.
        assertTrue(next == null || !InfectionDrugAntiDetailActivity.class.getName().equals(next.getComponent().getClassName()));

        root.findViewById(R.id.rl_liver).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // Without Pro the liver table fragment is never added.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(LiverTableFragment.class.getName()));
    }

    @Test
    public void aMemberReadsTheLiverTableAndOpensItsPicture() throws Exception {
        // Pro state 1 with a far expiry for the current user is stored before home is built, so
        // the liver row opens the table.
        CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 1);
        CommonApplication.userStore.setProExpireDate(CommonApplication.ssoUserId, "2099-12-31");
        AppCompatActivity home = DrugcTestSupport.home();
        InfectionHomeFragment infection = InfectionHomeFragment.newInstance();
        home.getSupportFragmentManager().beginTransaction().add(R.id.fl_container, infection).commitNow();
        infection.getView().findViewById(R.id.rl_liver).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        LiverTableFragment liver = (LiverTableFragment) home.getSupportFragmentManager()
                .findFragmentByTag(LiverTableFragment.class.getName());
        WebView page = liver.getView().findViewById(R.id.webview);
        assertTrue(await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("infectionTable.html")));

        // the table is in the page itself: it asks the app nothing (the liver table's bridge has no pageInit)
        Document table = HybridPageTestSupport.page("dxy_hybrid/infectionTable.html");
        // More than one table row means the table has data past a header, and CYP3A4 must appear
        // in it.
        assertTrue(table.select("#table tr").size() > 1 && table.select("#table").text().contains("CYP3A4"));
        assertFalse(table.html().contains("pageInit") || table.html().contains("js/bridge.js"));
        // Tapping #picture starts the picture activity, carrying the image address in the
        // image_url extra.
        HybridPageTestSupport.tap(page, table, "#picture");
        Intent picture = shadowOf(home).getNextStartedActivity();
        assertEquals(InfectionDrugLiverPicActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("https://images.example/download/liver-cyp450.png", picture.getStringExtra("image_url"));
    }

    /** Searches 肺炎 from the keyboard: a disease and a pathogen are found. */
    private static RecyclerView searchPneumonia(InfectionSearchActivity search) throws Exception {
        DrugsSearchView box = search.findViewById(R.id.search);
        box.getEditTextView().setText("肺炎");
        box.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView results = search.findViewById(R.id.rl_result);
        // The results come from the server, so the count of two is polled.
        assertTrue(await(() -> rows(results).size() == 2));
        return results;
    }

    @Test
    public void searchLeadsToTreatmentsAndTheDetailPagesShowTheirSections() throws Exception {
        // Built without an intent; the search screen needs no extras.
        InfectionSearchActivity search = Robolectric.buildActivity(InfectionSearchActivity.class).setup().get();
        RecyclerView results = searchPneumonia(search);
        List<Infection> found = rows(results);
        assertEquals("disease", found.get(0).type);
        assertEquals("pathogen", found.get(1).type);

        // a disease lists its special situations, which open the treatment page (Pro only)
        DrugcTestSupport.tapRow(results, 0);
        // Tapping the disease swaps the list for entries of type disease_list; the first is the
        // adult outpatient case.
        assertTrue(await(() -> "disease_list".equals(InfectionJobTest.<Infection>rows(results).get(0).type)));
        assertEquals("肺炎（成人，门诊）", InfectionJobTest.<Infection>rows(results).get(0).name);

        // The treatment page is started straight from its companion with id 601, not through the
        // Pro-only row.
        InfectionDrugDetailActivity.Companion.start(search, "601", "肺炎（成人，门诊）");
        Intent open = shadowOf(search).getNextStartedActivity();
        InfectionDrugDetailActivity treatment = Robolectric.buildActivity(InfectionDrugDetailActivity.class, open).setup().get();
        WebView page = treatment.findViewById(R.id.webView);
        assertTrue(await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("detail_specification.html")));
        JSONObject init = DrugcTestSupport.askPage(page, "pageInit");
        assertEquals("社区获得性肺炎", init.getString("title"));
        // The body carries the preferred regimen heading with its dose text in the content div.
        assertTrue(init.getString("body"), init.getString("body")
                .contains("<h2>推荐治疗方案 - 首选</h2><div class=\"content\">阿莫西林 0.5g 口服 每8小时1次</div>"));

        PathogenDetailActivity.Companion.start(search, "701", "肺炎链球菌");
        PathogenDetailActivity pathogen = Robolectric.buildActivity(PathogenDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // This page's WebView id is webview, unlike the treatment page's webView.
        WebView pathogenPage = pathogen.findViewById(R.id.webview);
        assertTrue(await(() -> String.valueOf(shadowOf(pathogenPage).getLastLoadedUrl()).endsWith("detail_specification.html")));
        String body = DrugcTestSupport.askPage(pathogenPage, "pageInit").getString("body");
        assertTrue(body, body.contains("<h2>疾病名称</h2><div class=\"content\">社区获得性肺炎</div>"));
        assertTrue(body, body.contains("<h2>首选药物</h2><div class=\"content\">阿莫西林</div>"));
    }

    @Test
    public void tappingAResultsNameOpensItAsTappingTheRowDoes() throws Exception {
        InfectionSearchActivity search = Robolectric.buildActivity(InfectionSearchActivity.class).setup().get();
        RecyclerView results = searchPneumonia(search);
        String disease = InfectionJobTest.<Infection>rows(results).get(0).name;

        // the finger lands on the disease's name, which fills most of its row
        Screen.awaitShown(search.getWindow().getDecorView(), disease).performClick();
        assertTrue(await(() -> "disease_list".equals(InfectionJobTest.<Infection>rows(results).get(0).type)));
    }
}
