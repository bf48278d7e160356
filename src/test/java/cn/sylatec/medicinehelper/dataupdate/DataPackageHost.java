package cn.sylatec.medicinehelper.dataupdate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.testing.MainLooper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part shared with the offline-package tests: drug.db installed, downloads possible; and a drug's
 * label as a person opens it with no network, so the app reads it from the device's data.
 */
public final class DataPackageHost {
    private DataPackageHost() {
    }

    public static void prepare() throws Exception {
        JobRunner.clear();
        JobRunner.installDrugDb();
    }

    /** Opens the drug's label offline; returns what the label page is handed to show (its pageInit answer). */
    public static String labelShownOffline(long drugId, String title) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DrugDetailActivity activity = Robolectric.buildActivity(DrugDetailActivity.class,
                DrugDetailActivity.createIntent(app, drugId, title)).setup().get();
        WebView webView = activity.findViewById(R.id.jwv_drug_detail);
        assertTrue("no label", MainLooper.await(
                () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("detail_specification.html")));
        assertTrue(webView.isShown());
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(webView).getJavascriptInterface("Android_DXYJSBridge");
        bridge.invoke("pageInit", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }
}
