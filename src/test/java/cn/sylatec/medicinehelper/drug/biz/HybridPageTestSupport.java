package cn.sylatec.medicinehelper.drug.biz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;

import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.RuntimeEnvironment;

/**
 * What a tap on a link of a bundled hybrid page sends to the app (no script runs here): the page's markup names
 * the bridge method ({@code data-call}) and what it is sent ({@code data-params}), and its click handler passes both.
 */
public final class HybridPageTestSupport {

    private HybridPageTestSupport() {
    }

    /** The page as the app ships it, e.g. {@code dxy_hybrid/infectionTable.html}. */
    public static Document page(String asset) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            return Jsoup.parse(in, "UTF-8", "");
        }
    }

    /** Taps the page's link {@code selector} in the screen's web view: its bridge gets the link's call. */
    public static void tap(WebView webView, Document page, String selector) {
        Element link = page.selectFirst(selector + "[data-call]");
        assertNotNull("no link " + selector, link);
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge");
        String params = link.attr("data-params");
        bridge.invoke(link.attr("data-call"), params.isEmpty() ? "{}" : params, -1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
