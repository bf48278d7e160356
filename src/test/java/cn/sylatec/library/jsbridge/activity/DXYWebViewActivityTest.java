/*
 * Opens DXYWebViewActivity with a page name and a title, then checks the X5 WebView inside its
 * container. The activity sets its title from the intent, resolves the bare page name to the
 * bundled assets, and exposes its bridge as "Android_DXYJSBridge". Answers are posted to the main
 * looper, so the test idles it before reading the last loaded URL. getInstallState answers with
 * code 200 and installed false for a well-formed package name, and with code 301 for an invalid
 * one. closeView with code -1 finishes the activity.
 */
package cn.sylatec.library.jsbridge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import cn.sylatec.library.jsbridge.ResourceIds;
import cn.sylatec.library.jsbridge.X5JsBridge;

@RunWith(RobolectricTestRunner.class)
public class DXYWebViewActivityTest {

    /** X5 container: a bundled page opens and its bridge call getInstallState is answered. */
    @Test
    public void containerLoadsPageAndAnswersBridgeCalls() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DXYWebViewActivity.class)
                .putExtra("url", "guide.html").putExtra("title", "指南");
        DXYWebViewActivity activity = Robolectric.buildActivity(DXYWebViewActivity.class, intent).setup().get();
        assertEquals("指南", activity.getTitle().toString());

        FrameLayout container = activity.findViewById(ResourceIds.ViewIds.web_container);
        // The X5 WebView is the container's first child; its underlying Android view carries the
        // shadow.
        WebView x5 = (WebView) container.getChildAt(0);
        ShadowWebView web = shadowOf(x5.getView());
        assertEquals("file:///android_asset/dxy_hybrid/guide.html", web.getLastLoadedUrl());

        X5JsBridge bridge = (X5JsBridge) web.getJavascriptInterface("Android_DXYJSBridge");
        bridge.invoke("getInstallState", "{\"appName\":\"com.tencent.mm\"}", 4);
        ShadowLooper.idleMainLooper();
        String answer = web.getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:DXYJSBridge.callback("));
        // The answer ends with ",4)", echoing callback code 4 from the call.
        assertTrue(answer, answer.contains("\"installed\":false") && answer.contains("\"code\":200") && answer.endsWith(",4)"));

        bridge.invoke("getInstallState", "{\"appName\":\"not a package\"}", 5);
        ShadowLooper.idleMainLooper();
        // An input that is not a valid package name gets code 301 instead of 200.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("\"code\":301"));

        bridge.invoke("closeView", "{}", -1);
        // closeView finishes the activity at once, without an answer.
        assertTrue(activity.isFinishing());
    }
}
