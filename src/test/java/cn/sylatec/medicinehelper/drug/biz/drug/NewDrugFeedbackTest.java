/*
 * Drives NewDrugFeedbackActivity's hybrid page from the test side by calling its bridge directly.
 * open passes the searched name as the deletion extra. pageInit must answer with a javascript: URL
 * that carries the name, and submit posts the form through getServerData with that name and empty
 * content. waitFor idles the main looper for up to ten seconds until a condition holds, and each
 * test then checks either the result dialog's title or the failure toast.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Missing-drug feedback after a search found nothing (NewDrugFeedbackActivity): the page gets the
 * searched name from pageInit, its form goes out through getServerData and the app answers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class NewDrugFeedbackTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void restoreLoginType() {
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    /**
     * The searched name travels under the extra key deletion; the refusal test passes an empty
     * string there, as when no name was searched.
     */
    private static NewDrugFeedbackActivity open(String searched) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewDrugFeedbackActivity.class)
                .putExtra("deletion", searched);
        return Robolectric.buildActivity(NewDrugFeedbackActivity.class, intent).setup().get();
    }

    private static WebViewJsBridge bridgeOf(NewDrugFeedbackActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge");
    }

    /**
     * Builds the JSON the page's form sends, with callback id 2: method post, the feedback URL,
     * and params name and content. name must contain no quote or backslash, because it is put into
     * the JSON text as is.
     */
    private static void submit(WebViewJsBridge bridge, String name) {
        bridge.invoke("getServerData", "{\"method\":\"post\",\"url\":\"https://newdrugs.mainsite.example/app/feedback/noresult/add\","
                + "\"params\":{\"name\":\"" + name + "\",\"content\":\"\"}}", 2);
    }

    /**
     * Returns without failing once ten seconds pass, so the caller's assertion reports the
     * timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSearchedNameIsOfferedAndTheFeedbackIsConfirmed() {
        NewDrugFeedbackActivity activity = open("示例新药缓释片");
        WebViewJsBridge bridge = bridgeOf(activity);
        assertNotNull(bridge);
        bridge.invoke("pageInit", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The app answers the page by loading a javascript: URL, so the reply's text, including
        // the searched name, is read from the last loaded URL.
        String answer = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:") && answer.contains("示例新药缓释片"));

        submit(bridge, "示例新药缓释片");
        // The cast below throws if the latest dialog is not a MaterialDialog, so a dialog of any
        // other kind fails the test.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("提交成功", dialog.getTitleView().getText().toString());
    }

    @Test
    public void aFormWithoutANameIsRefused() {
        // With an empty name, the form must be refused: the failure toast appears and the page
        // stays open.
        NewDrugFeedbackActivity activity = open("");
        submit(bridgeOf(activity), "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("提交失败 请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
