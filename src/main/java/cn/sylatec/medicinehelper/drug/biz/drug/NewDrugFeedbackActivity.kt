/*
 * Shows a web feedback page in a DrugsWebView and lets the page talk to the app through a JS
 * bridge. onCreate builds the toolbar and reads the "deletion" text from the intent before it sets
 * up the WebView, so FeedbackJsBridge can hand that text back when the page calls pageInit.
 * Requests that the page sends as getServerData go out through JsonHttpClient. The answer to a
 * feedback submission is shown natively as a dialog or toast, and every other answer is passed
 * back to the page. A StatusController wrapped around the WebView shows a no-network state and
 * reloads the page on refresh.
 */
package cn.sylatec.medicinehelper.drug.biz.drug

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
import cn.sylatec.medicinehelper.common.Navigator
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
import com.afollestad.materialdialogs.MaterialDialog
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

class NewDrugFeedbackActivity : BaseSwipeBackActivity() {

  /**
   * Read from the "id" extra; start() puts no such extra, so it stays 0 when the screen is opened
   * that way.
   */
  private var drugId: Long = 0
  private var webView: DrugsWebView? = null
  private var loadingHelper: StatusController? = null
  /**
   * The page loaded at start and again on every network refresh.
   */
  private var url = "${ApiUrls.getDrugsUrl()}drugsMiss.html"
  /**
   * Text handed to the page by pageInit; it stays empty only when the activity has no intent.
   */
  private var deletion = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_simple_webview)
    pageName = "search_feedback"

    setupToolbar()
    readIntent()
    initWebView()
  }

  private fun initWebView() {
    webView = findViewById<DrugsWebView>(R.id.webView)
    webView?.initWebSettings()
    webView?.webViewClient = object : ErrorHandlingWebViewClient() {

      override fun onNetworkError() {
        super.onNetworkError()
        loadingHelper?.showNoNetwork()
      }

      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The upload page is opened natively, every other link loads in this WebView
        if (url?.contains("drugsUpload.html") == true) {
          Navigator.openTaskDetail(-1, "feedback")
        } else {
          webView?.apply { loadUrl(url!!) }
        }
        return true
      }
    }
    // Assigned before the first load below, so a network error during that load already finds a
    // controller to show the no-network view.
    loadingHelper = StatusController.wrap(webView, object : StatusProvider() {
      override fun onNetworkRefresh(view: View?) {
        super.onNetworkRefresh(view)
        // A refresh repeats the bridge setup and load from the end of initWebView with a fresh
        // FeedbackJsBridge, then switches back to content without waiting for the page to finish.
        JsBridgeConfig.setupWebView(webView, JsBridgeHandler(), FeedbackJsBridge(webView))
        JsBridgeConfig.loadUrl(this@NewDrugFeedbackActivity, webView, url)
        loadingHelper?.showContent()
      }

      override fun isRefreshable(): Boolean {
        return true
      }
    })
    JsBridgeConfig.setupWebView(webView, JsBridgeHandler(), FeedbackJsBridge(webView))
    JsBridgeConfig.loadUrl(this@NewDrugFeedbackActivity, webView, url)
  }


  private fun setupToolbar() {
    val toolbarView = DrugsToolbarView(this).apply {
      setTitle("我要反馈")
      setBackIcon(R.drawable.top_close)
    }
    initToolbar(findViewById<Toolbar>(R.id.toolbar)!!, toolbarView)
  }

  private fun readIntent() {
    val intent = intent
    if (intent != null) {
      drugId = intent.getLongExtra("id", 0)
      // The launching intent must carry a "deletion" string, as start() puts, because the !!
      // throws on null.
      deletion = intent.getStringExtra("deletion")!!
    }
  }

  inner class FeedbackJsBridge(view: WebView?) : WebViewJsBridge(view) {

    @JsMethod
    fun pageInit(params: HashMap<String, String>, callbackId: Int) {
      val dataObject = JSONObject()
      dataObject.put("name", deletion)
      JsCallbackHelper.callbackWithJson(mWebView, dataObject, callbackId)
    }

    @JavascriptInterface
    override fun invoke(method: String?, jsonStr: String?, callbackId: Int) {
      // jsonStr describes the request that JsonHttpClient sends, and the answer is routed by that
      // request's path.
      if ("getServerData" == method) {
        JsonHttpClient.getInstance().send(jsonStr, object : JsonHttpClient.JsonCallback() {

          override fun onJsonResult(call: Call, response: String) {
            super.onJsonResult(call, response)
            val path = call.request().url().encodedPath()
            // Submitting the feedback form is answered natively, other requests go back to the page
            if (path.contains("feedback/noresult/add", true)) {
              // Dialogs and toasts must run on the main thread, so the outcome is handled there.
              runOnUiThread(Runnable {
                // A boolean "success" in the answer's data decides the outcome when present
                val flag = try { JSONObject(response).optJSONObject("data")?.opt("success") } catch (e: JSONException) { null }
                // For example {"data":{"success":false}} fails even though its text holds
                // "success", while an answer without a boolean data.success succeeds whenever the
                // word "success" appears anywhere in it, in any case.
                if (if (flag is Boolean) flag else response.contains("success", true)) {
                  // On success, the dialog's button closes the activity.
                  DialogUtils.showAccentDialog(this@NewDrugFeedbackActivity, "提交成功", "感谢对用药助手的大力支持", "确定",
                      MaterialDialog.SingleButtonCallback { _, _ ->
                        this@NewDrugFeedbackActivity.finish()
                      })
                } else {
                  ToastUtil.show(this@NewDrugFeedbackActivity, "提交失败 请重试")
                }
                // The event is tracked after both success and failure.
                AnalyticsUtils.trackEvent(
                    this@FeedbackJsBridge.mContext,
                    pageName, "search_no_drug_submit")
              })
            } else {
              // The raw answer text goes back unchanged to the page's callback.
              JsCallbackHelper.callback(mWebView, response, callbackId)
            }
          }
        })
      } else {
        // Other methods are left to the base bridge.
        super.invoke(method, jsonStr, callbackId)
      }
    }
  }

  companion object {

    @JvmStatic
    fun start(context: Context, deletion: String) {
      val intent = Intent(context, NewDrugFeedbackActivity::class.java)
      intent.putExtra("deletion", deletion)
      context.startActivity(intent)
    }
  }

}
