/*
 * Drives DrugDetailActivity and the screens it leads to under Robolectric, talking to each hybrid
 * page the way its script would: through the object registered on the WebView as
 * Android_DXYJSBridge. Each test opens a screen, waits until detail_specification.html has been
 * loaded, then invokes a bridge method and idles the main looper so the app's reply runs. It then
 * reads that reply from the WebView's last loaded URL, or reads the activities started next. setUp
 * installs drug.db before every test, and tearDown closes it and resets the process-wide
 * UserSession.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.article.biz.guide.GuidePDFDownloadActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.medicinehelper.drug.biz.HybridPageTestSupport;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.reader.PdfDocumentActivity;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import java.io.File;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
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
 * The full label (DrugDetailActivity) and its sub-pages: the label text from drug.db handed to
 * detail_specification.html through pageInit, the pregnancy page kept for members, the warnings
 * list and the off-label (super instruction) page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DrugDetailActivityTest {

    /**
     * Public so that JUnit applies the rule around every test method in this class.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the label queries made during setup() find drug
        // rows 1001 and 1008.
        DrugDb.install();
    }

    @After
    public void tearDown() {
        // The helper comes from getInstance and is shared across tests in the process, so closing
        // it here stops one test's open database from carrying into the next.
        DrugDatabaseHelper.getInstance().closeDatabase();
        // The session is also shared per process; resetting its client info and login type to
        // USER_NAME means the next test starts from the same state.
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    /**
     * Returns the object the activity registered under the name the page's script calls; the cast
     * throws ClassCastException if some other kind of object is registered under that name.
     */
    private static WebViewJsBridge bridgeOf(WebView webView) {
        return (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge");
    }

    /**
     * Plays the page's first call, with an empty argument and callback id 1. It then idles the
     * main looper so the reply posted there runs, and returns the last loaded URL, which is where
     * the tests read the reply.
     */
    private static String pageInit(WebView webView) {
        bridgeOf(webView).invoke("pageInit", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Opens drug 1008 under the title the person tapped, then checks both the reply to pageInit
     * and what a non-member's tap on the pregnancy class starts.
     */
    @Test
    public void theLabelIsShownAndThePregnancyPageStaysForMembers() throws Exception {
        Intent intent = DrugDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 1008L, "布洛芬缓释胶囊");
        DrugDetailActivity activity = Robolectric.buildActivity(DrugDetailActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.jwv_drug_detail);
        // The page loads after setup(). String.valueOf turns a URL that is still null into "null",
        // so the condition is false rather than throwing until a URL exists.
        assertTrue(await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("detail_specification.html")));

        // the server's label of this product, under the name the person opened
        String answer = pageInit(webView);
        // The reply must carry the product's name and two passages of its label text, and must
        // contain nothing from the Chinese medicine product in the same database.
        assertTrue(answer, answer.contains("布洛芬缓释胶囊") && answer.contains("本品主要成份为布洛芬")
                && answer.contains("对其他非甾体抗炎药过敏者禁用"));
        assertFalse(answer, answer.contains("板蓝"));
        // isMember is false because this test never sets a Pro state, unlike the member test in
        // PregnancyLevelTest; fdaLevel is the drug's pregnancy class.
        assertTrue(answer, answer.contains("\"isMember\":false") && answer.contains("\"fdaLevel\":\"C\""));

        // a non-member's tap on the pregnancy class goes to the Pro offer, not to the class page
        bridgeOf(webView).invoke("redirectDrugSafeDetail", "{\"type\":\"1\"}", 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent started since setup; none of them may target FdaDetailActivity. The
        // loop also passes when nothing was started, so it only rules out the class page.
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // An intent with no component is compared as null and so never matches the class name.
            assertFalse(FdaDetailActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
    }

    @Test
    public void aLabelOpenedWithoutATitleIsHeadedWithTheDrugsName() throws Exception {
        // A null title: the title in the reply must then come from drug.db's name for 1008.
        Intent intent = DrugDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 1008L, null);
        DrugDetailActivity activity = Robolectric.buildActivity(DrugDetailActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.jwv_drug_detail);
        assertTrue(await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("detail_specification.html")));

        // askPage gives the reply as a JSONObject, so the title is read as a field instead of
        // searched for in the URL.
        assertEquals("布洛芬缓释胶囊", DrugcTestSupport.askPage(webView, "pageInit").getString("title"));
    }

    @Test
    public void theWarningsOfADrugAreListed() throws Exception {
        // The warnings screen takes the drug id as a string and the warning ids as a
        // comma-separated list; the two ids 4001 and 4010 must give two rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarningActivity.class)
                .putExtra("id", "1008").putExtra("name", "布洛芬缓释胶囊").putExtra("infoIds", "4001,4010");
        WarningActivity activity = Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_warning_list);
        // The count is read only after an adapter exists, because getAdapter() returns null before
        // then.
        assertTrue(await(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theOffLabelUseIsShownWithItsReferences() throws Exception {
        // The expected page title below joins the ingredient name with the off-label heading, not
        // the product title passed here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperInstructionDetailActivity.class)
                .putExtra("id", "1001").putExtra("title", "阿莫西林胶囊");
        SuperInstructionDetailActivity activity = Robolectric.buildActivity(SuperInstructionDetailActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("detail_specification.html")));

        JSONObject answer = DrugcTestSupport.askPage(webView, "pageInit");
        assertEquals("阿莫西林 超说明书用药", answer.getString("title"));
        String body = answer.getString("body");
        assertTrue(body, body.contains("超说明书适应症") && body.contains("幽门螺杆菌感染的根除治疗"));
        // the reference with an id is a link, the one without plain text
        Element reference = Jsoup.parse(body).selectFirst("a.reference");
        // The first a.reference anchor is the reference with an id; the test later sends its
        // data-id attribute, as a tap would.
        assertEquals("[1]幽门螺杆菌感染处理共识（示例）", reference.text());
        assertTrue(body, body.contains("<p>[2]示例临床研究报告</p>"));

        // a tap on the link (the page sends its data-id to redirectReference) downloads the reference's PDF, and
        // the reader shows it
        File kept = new File(FilePaths.getSuperInstructionPath(1001));
        // Deleting any earlier copy makes the download run again, so the byte count the reader
        // shows must match the file written in this test.
        kept.delete();
        // Confirms that the shipped page binds clicks on a.reference to redirectReference, so
        // invoking that bridge method directly stands for a real tap.
        assertTrue(HybridPageTestSupport.page("dxy_hybrid/detail_specification.html").html().contains("['a.reference', 'redirectReference']"));
        // The argument carries the anchor's data-id exactly as the page would send it.
        bridgeOf(webView).invoke("redirectReference", "{\"id\":\"" + reference.attr("data-id") + "\"}", -1);
        shadowOf(Looper.getMainLooper()).idle();
        // The download screen is built from the intent the detail screen started; the test treats
        // its finishing as the end of the download.
        GuidePDFDownloadActivity download = Robolectric.buildActivity(GuidePDFDownloadActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(await(download::isFinishing));
        // The reader's intent is read from the application's shadow, not the download activity's,
        // and it must name PdfDocumentActivity.
        Intent readerIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfDocumentActivity.class.getName(), readerIntent.getComponent().getClassName());
        View reader = Robolectric.buildActivity(PdfDocumentActivity.class, readerIntent).setup().get().getWindow().getDecorView();
        // The reader must show the reference title, the kept file's name and its length in bytes,
        // which ties the shown size to the file just downloaded.
        Screen.awaitShown(reader, "幽门螺杆菌感染处理共识（示例）");
        Screen.awaitShown(reader, "super_instruction_1001.pdf");
        Screen.awaitShown(reader, kept.length() + " 字节");
    }
}
