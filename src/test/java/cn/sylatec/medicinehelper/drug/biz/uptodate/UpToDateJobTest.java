/*
 * Follows a signed-in user from the home screen into UpToDateSearchActivity, then into
 * UtdOutlineActivity and across the WebView's JavaScript bridge. startWithKeyword is called on the
 * home activity, and the Intent it starts builds the search screen. The tapped row's Intent builds
 * the outline screen, and HistoryItem is read in between to confirm the title was stored. The
 * bridge's getServerData is then invoked directly, and the callback URL the app loads is parsed
 * for the server's answer. tearDown signs out, so the session does not carry into other tests.
 */
package cn.sylatec.medicinehelper.drug.biz.uptodate;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.UTDItem;
import cn.sylatec.medicinehelper.drug.biz.DrugcTestSupport;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signed in (the app then sends username with every request), an UpToDate search shows the matching
 * topics and a tapped one opens its outline page; the topic itself stays closed without Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class UpToDateJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        UserTestSupport.signOut();
    }

    @Test
    public void searchOpensTheOutlineAndKeepsTheTopicInHistory() throws Exception {
        // Sign-in comes before the home screen is built, so every request the screens send carries
        // the user.
        UserTestSupport.signIn("pharm_zhao", "Passw0rd3");
        AppCompatActivity home = DrugcTestSupport.home();
        UpToDateSearchActivity.startWithKeyword(home, "肺炎");
        UpToDateSearchActivity search = Robolectric.buildActivity(UpToDateSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView results = search.findViewById(R.id.rl_result);
        // The instanceof test comes first, so the cast never runs on a missing adapter or one of
        // another kind; the wait ends once exactly one item is held.
        assertTrue(await(() -> results.getAdapter() instanceof BaseQuickAdapter
                && ((BaseQuickAdapter<?, ?>) results.getAdapter()).getData().size() == 1));
        @SuppressWarnings("unchecked")
        List<UTDItem> rows = ((BaseQuickAdapter<UTDItem, ?>) results.getAdapter()).getData();
        TextView row = results.getChildAt(0).findViewById(R.id.tv_text);
        assertEquals("成人社区获得性肺炎的治疗", row.getText().toString());
        assertTrue(row.isShown());

        // Tapping row 0 both starts the outline screen and records the topic in history.
        DrugcTestSupport.tapRow(results, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(UtdOutlineActivity.class.getName(), open.getComponent().getClassName());
        // History is read before the outline screen is built, so the entry must have been written
        // by the search screen at the tap.
        List<HistoryItem> history = HistoryItem.getHistoryMap(search, 11, 10);
        assertEquals("成人社区获得性肺炎的治疗", history.get(0).name);

        UtdOutlineActivity outline = Robolectric.buildActivity(UtdOutlineActivity.class, open).setup().get();
        WebView web = outline.findViewById(R.id.webview);
        // Only the URL's ending is checked: the outline loads the bundled uptodateIndex.html page.
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("uptodateIndex.html"));
        // the page stays under the loading layer until the topic's answer (getServerData) has come
        assertFalse(web.isShown());
        // Reads the same asset to confirm the page itself calls 'getServerData', the bridge method
        // invoked below.
        try (InputStream page = outline.getAssets().open("dxy_hybrid/uptodateIndex.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("'getServerData'"));
        }
        // topicId must equal the id of the tapped row, which ties the page to the search result.
        JSONObject init = DrugcTestSupport.askPage(web, "pageInit");
        assertEquals(rows.get(0).id, init.getString("topicId"));
        assertEquals("成人社区获得性肺炎的治疗", init.getString("topicTitle"));

        // the topic's text comes from the server only for Pro members: a user without Pro gets its refusal
        ((cn.sylatec.library.jsbridge.WebViewJsBridge) shadowOf(web).getJavascriptInterface("Android_DXYJSBridge"))
                .invoke("getServerData", "{}", 8);
        assertTrue(await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith(",8)")));
        String js = shadowOf(web).getLastLoadedUrl();
        // Strips the callback prefix and the last three characters ",8)" to leave the JSON answer;
        // the slice only fits a one-digit callback id.
        JSONObject answer = new JSONObject(js.substring("javascript:DXYJSBridge.callback(".length(), js.length() - 3));
        // Code 200 with data.success false means the request went through but the topic text was
        // refused.
        assertEquals(200, answer.getInt("code"));
        assertFalse(answer.getJSONObject("data").getBoolean("success"));
        assertEquals("开通后可阅读 UpToDate 专题", answer.getJSONObject("data").getString("message"));
        // Once the answer has come, the loading layer is gone and the WebView is shown.
        assertTrue(web.isShown());
    }
}
