/*
 * Hosts a web page for reporting an error in one field of a drug entry. readIntent stores the drug
 * id, title, field name and content, setupWebView installs a JS bridge and loads the debug page,
 * and pageInit returns those values to the page as JSON. The page's server requests go through
 * WebBridge.invoke. The submit request ends in a success dialog or a retry toast. Any other
 * request's response is handed back to the page. A network error switches the status layout to its
 * no-network view, and its refresh rebuilds the bridge and reloads the page.
 */
package cn.sylatec.medicinehelper.drug.biz.drug

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsBridgeHandler
import cn.sylatec.library.jsbridge.JsCallbackHelper
import cn.sylatec.library.jsbridge.JsMethod
import cn.sylatec.library.jsbridge.WebViewJsBridge
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.network.ApiUrls
import cn.sylatec.medicinehelper.common.network.api.JsonHttpClient
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DialogUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

/**
 * 药品纠错
 */
@Route(path = "/drug/drug/correct")
class NewDrugCorrectActivity : BaseSwipeBackActivity() {

    private lateinit var webView: DrugsWebView
    private var debugUrl: String = ApiUrls.getDrugsUrl() + "drugsDebug.html"
    private var webController: StatusController? = null
    private var title: String = ""
    private var content: String = ""
    private var fieldName: String = ""
    private var drugId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_webview)
        pageName = "drug_debug"
        setupToolbar()
        readIntent()
        setupWebView()
    }

    private fun readIntent() {
        intent?.run {
            // A missing id stays 0, but a missing title, content or fieldName throws because those
            // extras are force-unwrapped.
            drugId = getLongExtra("id", 0)
            title = getStringExtra("title")!!
            content = getStringExtra("content")!!
            fieldName = getStringExtra("fieldName")!!
        }
    }

    private fun setupWebView() {
        webView = findViewById<DrugsWebView>(R.id.webView)!!
        webView.initWebSettings()
        webView.webViewClient = object : ErrorHandlingWebViewClient() {
            override fun onNetworkError() {
                super.onNetworkError()
                webController?.showNoNetwork()
            }
        }
        // The refresh handler repeats the bridge setup and load used below, then shows content
        // without waiting for the page to finish loading.
        webController = StatusController.wrap(webView, object : StatusProvider() {
            override fun isRefreshable(): Boolean {
                return true
            }

            override fun onNetworkRefresh(retryView: View?) {
                super.onNetworkRefresh(retryView)
                val jsHandler = JsBridgeHandler()
                JsBridgeConfig.setupWebView(webView, jsHandler, WebBridge(webView))
                JsBridgeConfig.loadUrl(this@NewDrugCorrectActivity, webView, debugUrl)
                webController?.showContent()
            }

        })
        val jsHandler = JsBridgeHandler()
        JsBridgeConfig.setupWebView(webView, jsHandler, WebBridge(webView))
        JsBridgeConfig.loadUrl(this@NewDrugCorrectActivity, webView, debugUrl)
    }

    inner class WebBridge constructor(view: WebView) : WebViewJsBridge(view) {

        @JavascriptInterface
        override fun invoke(method: String?, json: String?, callbackId: Int) {
            // Only getServerData is intercepted; every other method name goes to the base bridge.
            if ("getServerData" == method) {
                JsonHttpClient.getInstance().send(json, object : JsonHttpClient.JsonCallback() {
                    override fun onJsonResult(call: Call, response: String) {
                        super.onJsonResult(call, response)
                        val urlPath = call.request().url().encodedPath()
                        // The submit endpoint is recognised by its request path, ignoring case.
                        // Its response is never returned to the page; the native side reports the
                        // outcome instead.
                        if (urlPath.contains("drugErrorCorrection/errorfield/add", true)) {
                            // Posts the dialog, toast and tracking to the main thread, whichever
                            // thread delivers the HTTP result.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // A boolean "success" in the answer's data decides the outcome when present;
                                    // otherwise the body must contain "success", ignoring case.
                                    if (isSubmitSuccess(response)) {
                                        DialogUtils.showAccentDialog(this@NewDrugCorrectActivity,
                                                "提交成功", "感谢对用药助手的大力支持", "确定",
                                                object : MaterialDialog.SingleButtonCallback {
                                                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                                        // The activity closes only when the user confirms
                                                        // the success dialog; after a failure it stays open
                                                        // so the form can be sent again.
                                                        this@NewDrugCorrectActivity.finish()
                                                    }

                                                })
                                    } else {
                                        ToastUtil.show(this@NewDrugCorrectActivity, "提交失败 请重试")
                                    }
                                    // Logged for every submit response, whether it succeeded or
                                    // failed.
                                    AnalyticsUtils.trackEventWithIds(mContext, pageName, "drug_error_submit",
                                            drugId.toString(), title)
                                }

                            })
                        } else {
                            // The raw response body is returned to the page under the callbackId
                            // it supplied.
                            JsCallbackHelper.callback(mWebView, response, callbackId)
                        }
                    }
                })
            } else {
                super.invoke(method, json, callbackId)
            }
        }

        @JsMethod
        fun pageInit(params: HashMap<String, String>, callbackId: Int) {
            // Example: drug 42, title "A", field "B", content "C" gives
            // {"title":"A","drugId":42,"context":{"subtitle":"B","content":"C"}}.
            val webData = JSONObject().apply {
                put("title", title)
                put("drugId", drugId)
                put("context", JSONObject().apply {
                    put("subtitle", fieldName)
                    put("content", content)
                })
            }
            JsCallbackHelper.callbackWithJson(mWebView, webData, callbackId)
        }
    }

    /**
     * Examples: {"data":{"success":false}} returns false even though its text contains "success".
     * {"data":{"success":"true"}} holds a string, not a Boolean, so the text test decides and
     * returns true. A body that is not JSON, such as "Success", also falls to the text test and
     * returns true.
     */
    private fun isSubmitSuccess(response: String): Boolean {
        val json = try {
            JSONObject(response)
        } catch (e: JSONException) {
            null
        }
        val flag = json?.optJSONObject("data")?.opt("success")
        if (flag is Boolean) {
            return flag
        }
        return response.contains("success", true)
    }

    private fun setupToolbar() {
        val drugsToolbar = DrugsToolbarView(this)
        drugsToolbar.setTitle("错误反馈")
        drugsToolbar.setBackIcon(R.drawable.top_close)
        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        initToolbar(toolbar, drugsToolbar)
    }

    companion object Launcher {
        @JvmStatic
        fun start(context: Context, id: Long, title: String, content: String, fieldName: String) {
            val intent = Intent(context, NewDrugCorrectActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("title", title)
            intent.putExtra("content", content)
            intent.putExtra("fieldName", fieldName)
            // All four extras are set here, matching what readIntent reads.
            context.startActivity(intent)
        }
    }
}
