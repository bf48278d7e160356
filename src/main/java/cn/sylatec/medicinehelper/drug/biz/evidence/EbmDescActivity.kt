/*
 * Shows a local HTML page in a WebView and tells the page, through a JS bridge, which of three
 * description types to display. onCreate reads the type extra before calling setupToolbar and
 * initWebView, because both the toolbar title and the bridge's pageInit reply depend on it.
 * initWebView starts a simulated progress bar and finishes it when the page loads. It then
 * registers JsBridge and loads htmlFile. Launcher.start is the entry point that puts the type into
 * the Intent.
 */
package cn.sylatec.medicinehelper.drug.biz.evidence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsBridgeHandler
import cn.sylatec.library.jsbridge.JsCallbackHelper
import cn.sylatec.library.jsbridge.JsMethod
import cn.sylatec.library.jsbridge.WebViewJsBridge
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import kotlinx.android.synthetic.main.activity_ebm_desc.*
import org.json.JSONObject

class EbmDescActivity : BaseSwipeBackActivity() {
    private var type = 0
    private val htmlFile = "evidenceFeature.html"

    /**
     * 处理intent
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebm_desc)
        val intent = intent
        if (intent != null) {
            // A missing extra defaults to 0, which matches the first toolbar title.
            type = intent.getIntExtra("type", 0)
        }
        setupToolbar()
        initWebView()
    }

    private fun initWebView() {
        progressbar.startFakeProgress()
        webview.initWebSettings()
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressbar.finish()
            }
        }
        JsBridgeConfig.setupWebView(webview, JsBridgeHandler(), JsBridge())
        JsBridgeConfig.loadUrl(this, webview, htmlFile)
    }

    /**
     * This is an inner class so that pageInit can read the activity's current type.
     */
    inner class JsBridge : WebViewJsBridge(webview) {
        @JsMethod
        fun pageInit(params: HashMap<String, String>, callbackId: Int) {
            // The page calls pageInit with a callbackId. The reply is a JSON object with the
            // single key type, sent back to that callback; for example, {"type":1} when the
            // activity was launched with type 1. params is not read.
            val jsonObject = JSONObject()
            jsonObject.put("type", type)
            JsCallbackHelper.callbackWithJson(mWebView, jsonObject, callbackId)
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val toolbarView = DrugsToolbarView(mContext)
        // Unknown types fall back to the type 0 title, but pageInit still passes the raw value to
        // the page.
        val title = when (type) {
            0 -> "剂量调整"
            1 -> "超说明书用药"
            2 -> "患者教育"
            else -> {
                "剂量调整"
            }
        }
        toolbarView.setTitle(title)
        initToolbar(toolbar, toolbarView)
    }

    companion object Launcher {
        /**
         * type selects both the toolbar title and the value the page receives; only 0, 1 and 2
         * have their own titles.
         */
        fun start(context: Context?, type: Int) {
            val intent = Intent(context, EbmDescActivity::class.java)
            intent.putExtra("type", type)
            context?.startActivity(intent)
        }
    }
}
