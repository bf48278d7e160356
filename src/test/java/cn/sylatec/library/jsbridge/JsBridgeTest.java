/*
 * Tests the WebView JavaScript bridge. PageBridge stands in for a screen's bridge: a page reaches
 * only methods marked @JsMethod, through invoke with a method name, a JSON string of flat string
 * values and a callback code. JsBridgeConfig.setupWebView installs the handler as the chrome
 * client and exposes the bridge under "Android_" plus the handler's name, the same name the
 * bundled bridge.js uses. Answers are posted to the main looper and arrive as a
 * javascript:DXYJSBridge.callback(json,code) URL, so tests idle the looper before reading the last
 * loaded URL. A negative callback code still runs the method but produces no answer.
 */
package cn.sylatec.library.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /** A screen's bridge, as the detail pages write theirs. */
    static class PageBridge extends WebViewJsBridge {
        /**
         * Stays null until a marked method runs, so the tests use null to mean nothing was called.
         */
        HashMap<String, String> received;

        PageBridge(WebView webView) {
            super(webView);
        }

        /**
         * The mark is what allows invoke to reach this method; params holds the page's JSON and
         * callback is the code echoed back.
         */
        @JsMethod
        public void pageInit(HashMap<String, String> params, int callback) throws Exception {
            received = params;
            JSONObject result = new JSONObject();
            result.put("title", "阿莫西林");
            // The answer is sent to the page with the same callback code it came with.
            JsCallbackHelper.callbackWithJson(mWebView, result, callback);
        }

        /** Not marked: a page cannot reach it. */
        public void hidden(HashMap<String, String> params, int callback) {
            // Storing params here would make a wrongly allowed call visible as a non-null received
            // map.
            received = params;
        }
    }

    /** A bundled page's call to the bridge reaches the screen's @JsMethod, whose answer goes back. */
    @Test
    public void pageCallReachesItsNativeMethodAndIsAnswered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        PageBridge bridge = new PageBridge(webView);
        JsBridgeHandler handler = new JsBridgeHandler();

        // Sets the handler as the chrome client and exposes the bridge to page scripts.
        JsBridgeConfig.setupWebView(webView, handler, bridge);
        // A bare page name resolves to the bundled asset folder.
        JsBridgeConfig.loadUrl(activity, webView, "disease.html");

        assertEquals("file:///android_asset/dxy_hybrid/disease.html", shadowOf(webView).getLastLoadedUrl());
        assertSame(handler, shadowOf(webView).getWebChromeClient());
        // the page's script calls the object the bridge is exposed as
        String name = "Android_" + handler.getName();
        assertSame(bridge, shadowOf(webView).getJavascriptInterface(name));
        // The bundled script calls the same window name, so page and native sides agree on it.
        assertTrue(readAsset(activity, "dxy_hybrid/js/bridge.js").contains("window." + name));

        // Calls pageInit with id 42 and callback code 7.
        bridge.invoke("pageInit", "{\"id\":\"42\"}", 7);
        assertEquals("42", bridge.received.get("id"));
        // The answer is posted to the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();
        // The answer takes the form callback(json, code), here with code 7 from the call above.
        assertEquals("javascript:DXYJSBridge.callback({\"title\":\"阿莫西林\"},7)",
                shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Unknown or unmarked methods, and a call whose JSON is not flat strings, are not called; a
     * negative callback code means no answer.
     */
    @Test
    public void onlyMarkedMethodsAreCalledAndNegativeCodesGetNoAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        PageBridge bridge = new PageBridge(webView);

        bridge.invoke("hidden", "{\"id\":\"1\"}", 1);
        bridge.invoke("noSuchMethod", "{}", 2);
        // A nested object is not a flat string map, so the call is dropped before reaching
        // pageInit.
        bridge.invoke("pageInit", "{\"id\":{\"value\":\"42\"}}", 3);
        assertNull(bridge.received);

        // Code -1 still runs the method but asks for no answer.
        bridge.invoke("pageInit", "{}", -1);
        assertNotNull(bridge.received);
        ShadowLooper.idleMainLooper();
        // No URL was ever loaded, since neither an answer nor a page load happened.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    /** Web addresses load as they are; only bare page names resolve to the hybrid package. */
    @Test
    public void webAddressesAreNotResolved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        // An address with a scheme is loaded exactly as given.
        JsBridgeConfig.loadUrl(activity, webView, "https://www.example/drugsUpload.html");
        assertEquals("https://www.example/drugsUpload.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The "\\A" delimiter reads the whole asset as one token.
     */
    private static String readAsset(Activity activity, String path) throws Exception {
        InputStream in = activity.getAssets().open(path);
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
