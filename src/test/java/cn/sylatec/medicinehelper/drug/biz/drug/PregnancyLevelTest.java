/*
 * Checks the grade screens a label opens and the label page's links to them. FdaDetailActivity and
 * LrcDetailActivity are built directly from a grade string, and the tests read which of the five
 * grade rows are visible and what rows 3 and 4 say. The last test opens drug 1001 as a Pro member
 * and answers the page's price request through the bridge. It then taps the page's links with
 * HybridPageTestSupport and checks the activity each tap starts.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.medicinehelper.drug.biz.HybridPageTestSupport;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.ServerRule;

import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pregnancy grade screen of a label (FdaDetailActivity) as the instructions page opens it: the
 * grade text wrapped in five characters each side, codes before the bracket and their notes in it;
 * and the label page's links (detail_specification.html) to the grades, the prices and the warnings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class PregnancyLevelTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void restoreLoginType() {
        // the application sets the login screen's phone page; the session is one per process
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Test
    public void eachGradeOfTheLabelIsShownWithItsTranslatedNote() {
        // With the wrapper removed, C/D is left before the bracket and acute/for chronic use
        // inside it; the codes fill rows 3 and 4 in order, and each note goes to its own code,
        // giving C级(急性) and D级(长期使用).
        FdaDetailActivity activity = Robolectric.buildActivity(FdaDetailActivity.class,
                FdaDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "DRUGSC/D(acute/for chronic use)DRUGS"))
                .setup().get();

        // The five rows are in order; only the rows named by a code are visible, here rows 3 and
        // 4.
        int[] rows = {R.id.ll_safe_lv_1, R.id.ll_safe_lv_2, R.id.ll_safe_lv_3, R.id.ll_safe_lv_4, R.id.ll_safe_lv_5};
        int[] shown = {View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < rows.length; i++) {
            // The message names the 1-based row, so a failure points at the grade.
            assertEquals("row " + (i + 1), shown[i], activity.findViewById(rows[i]).getVisibility());
        }
        assertEquals("C级(急性)", ((TextView) activity.findViewById(R.id.tv_lv_title_3)).getText().toString());
        assertEquals("D级(长期使用)", ((TextView) activity.findViewById(R.id.tv_lv_title_4)).getText().toString());
    }

    @Test
    public void twoGradesWithOneThirdTrimesterNoteNameTheLateStageOnly() {
        // One note for two codes: it is attached only to the first code, so row 3 carries the
        // late-pregnancy note while row 4 is visible with a bare D级.
        FdaDetailActivity activity = Robolectric.buildActivity(FdaDetailActivity.class,
                FdaDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "DRUGSC/D(during third trimester)DRUGS"))
                .setup().get();

        assertEquals("C级(如在妊娠晚期用药)", ((TextView) activity.findViewById(R.id.tv_lv_title_3)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_safe_lv_4).getVisibility());
        assertEquals("D级", ((TextView) activity.findViewById(R.id.tv_lv_title_4)).getText().toString());
    }

    @Test
    public void twoLactationGradesWithOneThirdTrimesterNoteNameTheLateStageOnly() {
        // The lactation screen reads its grade string from the level extra, with the same wrapper;
        // L3 goes to row 3 with its safety label and the single note, and L4 makes row 4 visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LrcDetailActivity.class)
                .putExtra("level", "DRUGSL3/L4(during third trimester)DRUGS");
        LrcDetailActivity activity = Robolectric.buildActivity(LrcDetailActivity.class, intent).setup().get();

        assertEquals("L3 中等安全(如在妊娠晚期用药)", ((TextView) activity.findViewById(R.id.tv_lv_title_3)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_safe_lv_4).getVisibility());
    }

    /**
     * Pops the next started intent, or returns null when nothing was started, so the equality
     * check fails instead of throwing.
     */
    private static String startedClass(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theLabelPageLinksLeadAMemberToTheGradesThePricesAndTheWarnings() throws Exception {
        // Only this test needs drug.db, so it installs the database here and closes it at the end.
        DrugDb.install();
        // Pro state 1 with an expiry far ahead marks the current user as a member, so the links
        // lead to the screens, as the test name states.
        CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 1);
        CommonApplication.userStore.setProExpireDate(CommonApplication.ssoUserId, "2099-12-31");
        DrugDetailActivity activity = Robolectric.buildActivity(DrugDetailActivity.class,
                DrugDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 1001L, "阿莫西林胶囊")).setup().get();
        WebView webView = activity.findViewById(R.id.jwv_drug_detail);
        // endsWith rather than contains: the URL must be the page itself, not a later javascript:
        // reply that mentions it.
        assertTrue(await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith("detail_specification.html")));
        // the rows the page fills from pageInit's drugComponent
        assertEquals("B", DrugcTestSupport.askPage(webView, "pageInit").getJSONObject("drugComponent").getString("fdaLevel"));
        // Parses the page file that ships with the app, so the checks and taps below follow its
        // real markup.
        Document page = HybridPageTestSupport.page("dxy_hybrid/detail_specification.html");
        assertTrue(page.select("#fda").text().startsWith("妊娠分级"));

        // the page's price request, which the app answers itself (and keeps the prices for the price link)
        assertTrue(page.html().contains("'getServerData', {url: 'v1.0/drug/medicareAndprice?drugId="));
        ((WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge"))
                .invoke("getServerData", "{\"url\":\"v1.0/drug/medicareAndprice?drugId=1001\"}", 9);
        // Callback id 9. The app's answer must reach the page with the price 12.5, and the test
        // looks for it in the last loaded URL.
        assertTrue(await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("\"price\":12.5")));

        // Each tap is followed by popping the next started intent, so each assertion sees only the
        // activity that this tap started.
        HybridPageTestSupport.tap(webView, page, "#fda");
        assertEquals(FdaDetailActivity.class.getName(), startedClass(activity));
        HybridPageTestSupport.tap(webView, page, "#lrc");
        assertEquals(LrcDetailActivity.class.getName(), startedClass(activity));
        HybridPageTestSupport.tap(webView, page, "#price");
        assertEquals(DrugPriceActivity.class.getName(), startedClass(activity));
        HybridPageTestSupport.tap(webView, page, "#warningLink");
        assertEquals(WarningActivity.class.getName(), startedClass(activity));
        // Closed here rather than in an @After method, because only this test opens the database.
        DrugDatabaseHelper.getInstance().closeDatabase();
    }
}
