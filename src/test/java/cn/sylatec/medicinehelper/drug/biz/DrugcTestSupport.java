package cn.sylatec.medicinehelper.drug.biz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.R;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;

/** What the host does around the evidence, exam, anti-infective and UpToDate screens: a home to put pages in, taps, the page's questions. */
public final class DrugcTestSupport {

    private DrugcTestSupport() {
    }

    /** An activity laid out as the home tab that holds these pages: one container, fl_container. */
    public static AppCompatActivity home() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.fl_container);
        host.setContentView(container);
        return host;
    }

    /** The row tap that the list's adapter hears. */
    public static void tapRow(RecyclerView list, int position) {
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        adapter.getOnItemClickListener().onItemClick(adapter, list, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page asks the app through the bridge: the JSON that the app's answer hands the page. */
    public static JSONObject askPage(WebView webView, String method) throws JSONException {
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge");
        bridge.invoke(method, "{}", 7);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:DXYJSBridge.callback(";
        if (!js.startsWith(prefix) || !js.endsWith(",7)")) {
            throw new AssertionError("no answer to " + method + ": " + js);
        }
        return new JSONObject(js.substring(prefix.length(), js.length() - 3));
    }
}
