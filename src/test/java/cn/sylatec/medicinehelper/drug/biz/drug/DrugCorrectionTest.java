/*
 * Opens the correction screen with a drug, field and marked text in its intent and plays the
 * page's bridge calls by hand. pageInit must answer with that data through a JavaScript callback,
 * and a getServerData post goes to the ServerRule server; the activity turns the result into a
 * dialog or a toast. The signed-in case saves a session built from the token and sid the server
 * issued, and signOut clears that state after every test.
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
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.testing.ServerRule;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
 * Label correction (NewDrugCorrectActivity): the correction page gets the drug, field and text from
 * pageInit, and its form goes out through the bridge's getServerData; the app answers the page itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DrugCorrectionTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void signOut() {
        // Drops the saved user so the next test starts signed out.
        UserSession session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        session.clear();
        // the application sets the login screen's phone page; the session is one per process
        session.setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
        // The static token is reset as well, since the signed-in test sets it by hand.
        CommonApplication.ssoAccessToken = null;
    }

    /**
     * These extras are what the pageInit answer must carry back; the id goes in as a long.
     */
    private NewDrugCorrectActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewDrugCorrectActivity.class)
                .putExtra("id", 1005L)
                .putExtra("title", "阿托伐他汀钙片")
                .putExtra("content", "一日1次")
                .putExtra("fieldName", "用法用量");
        return Robolectric.buildActivity(NewDrugCorrectActivity.class, intent).setup().get();
    }

    private static WebViewJsBridge bridgeOf(NewDrugCorrectActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge");
    }

    private static void send(WebViewJsBridge bridge, String content) {
        // Posts the correction form with callback id 2; content is spliced into the JSON text as
        // is, so it must not hold quotes or backslashes.
        bridge.invoke("getServerData", "{\"method\":\"post\",\"url\":\"https://newdrugs.mainsite.example/app/drugErrorCorrection/errorfield/add\","
                + "\"params\":{\"drugId\":\"1005\",\"fieldName\":\"用法用量\",\"content\":\"" + content + "\"}}", 2);
    }

    /**
     * Idles the main looper until the condition holds or 60 seconds of wall time pass, and returns
     * either way, so the caller's next assertion reports a timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSignedInUsersCorrectionIsSentAndConfirmed() {
        // The server's sign-in reply holds the token and sid that go into the saved user, so the
        // post is sent as this user.
        JsonObject login = JsonParser.parseString(ServerRule.signIn("doctor_li", "Passw0rd1")).getAsJsonObject();
        SSOUserBean user = new SSOUserBean();
        user.username = "doctor_li";
        user.token = login.get("token").getAsString();
        user.sid = login.get("sid").getAsString();
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        CommonApplication.ssoAccessToken = user.token;

        NewDrugCorrectActivity activity = open();
        WebViewJsBridge bridge = bridgeOf(activity);
        assertNotNull(bridge);

        // the page asks for its data: drug, field and the text the user marked
        bridge.invoke("pageInit", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        // The answer arrives as a javascript: URL calling the page's callback, with drugId as the
        // number 1005.
        assertTrue(answer, answer.startsWith("javascript:DXYJSBridge.callback("));
        assertTrue(answer, answer.contains("\"drugId\":1005") && answer.contains("用法用量") && answer.contains("一日1次"));

        send(bridge, "应为一日1次，晚间服用");
        // The post completes after the call returns; the dialog shows once the answer has been
        // handled.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("提交成功", dialog.getTitleView().getText().toString());
        // Confirming the success dialog finishes the screen.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutASignedInUserTheServerRefusesAndThePageStays() {
        NewDrugCorrectActivity activity = open();
        // With no session the server refuses; the screen shows the failure toast and stays open.
        send(bridgeOf(activity), "应为一日1次");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("提交失败 请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
