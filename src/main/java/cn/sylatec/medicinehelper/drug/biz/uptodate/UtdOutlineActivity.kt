/*
 * Hosts a web page for an outline topic and answers the page's JavaScript calls from native code.
 * onCreate reads the title and topicId extras, builds the toolbar, sets up the WebView with a
 * progress bar, an error-handling client and the UtdJsBridge, loads indexUrl, and then wraps the
 * WebView in a StatusController for content, no-network and retry states. Through the bridge the
 * page asks for its start data, the network state, server data or an image preview, and
 * fetchServerData answers asynchronously by callbackId. A link click in the page opens a dialog
 * that leads to another app by deep link, or to a store page if that package is missing.
 * findCachedView looks up each view once and keeps it in viewCache.
 */
package cn.sylatec.medicinehelper.drug.biz.uptodate

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.model.JsInvokeParam
import cn.sylatec.medicinehelper.common.network.ApiUrls
import cn.sylatec.medicinehelper.common.network.NetworkConfig
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.DrugResources.Id
import cn.sylatec.medicinehelper.drug.DrugResources.Layout
import cn.sylatec.medicinehelper.drug.DrugResources.string
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject

/**
 * 大纲页
 */
class UtdOutlineActivity : BaseSwipeBackActivity() {

    /**
     * Assigned only at the end of onCreate, after the first page load has started; every use goes
     * through ?. so calls made before then do nothing.
     */
    private var pageHelper: StatusController? = null
    /**
     * Created lazily by findCachedView and maps a view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * The page handed to JsBridgeConfig.loadUrl on the first load and on each retry from the
     * status view.
     */
    private var indexUrl: String = "uptodateIndex.html"

    /**
     * Both this and topicId come from the launching Intent and default to empty; pageInit hands
     * them to the page, and openExternalApp puts them in the deep-link query.
     */
    private var title: String = ""
    private var topicId: String = ""

    /**
     * Shared callback that only closes the dialog; used as the negative button of the link dialog.
     */
    private object DismissListener : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layout.activity_utd_outline)
        pageName = "uptodate_detail"
        // The extras must be read before setupToolbar, which shows title, and before initWebView
        // starts the page that later calls pageInit.
        if (intent != null) {
            title = intent.getStringExtra("title") ?: ""
            topicId = intent.getStringExtra("topicId") ?: ""
        }
        setupToolbar()
        initWebView()
        // The wrap comes after initWebView so the WebView is already configured; the provider's
        // refresh hides the error state and reloads indexUrl.
        pageHelper = StatusController.wrap(findCachedView(Id.webview)!! as DrugsWebView, true, object : StatusProvider() {
            override fun onNetworkRefresh(retryView: View?) {
                super.onNetworkRefresh(retryView)
                pageHelper?.showContent()
                JsBridgeConfig.loadUrl(this@UtdOutlineActivity, findCachedView(Id.webview)!! as DrugsWebView, indexUrl)
            }

            override fun isRefreshable(): Boolean {
                return true
            }
        })
    }

    /**
     * Starts the fake progress bar, which onPageFinished ends, and applies settings, the
     * error-handling client and the bridge before loading, so the first page already has both
     * client and bridge.
     */
    private fun initWebView() {
        (findCachedView(Id.web_load_progress)!! as FakeProgressbar).startFakeProgress()
        (findCachedView(Id.webview)!! as DrugsWebView).initWebSettings()
        (findCachedView(Id.webview)!! as DrugsWebView).setWebViewClient(object : ErrorHandlingWebViewClient() {
            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                (findCachedView(Id.web_load_progress)!! as FakeProgressbar).finish()
            }

            override fun onNetworkError() {
                super.onNetworkError()
                // Switches to the no-network view, whose retry goes to onNetworkRefresh in the
                // StatusProvider and reloads the page.
                pageHelper?.showNoNetwork()
            }
        })
        // The UtdJsBridge is built on the same WebView, so its callbacks reach this page.
        JsBridgeConfig.setupWebView(findCachedView(Id.webview)!! as DrugsWebView, JsBridgeHandler(),
                UtdJsBridge(findCachedView(Id.webview)!! as DrugsWebView))
        JsBridgeConfig.loadUrl(this, findCachedView(Id.webview)!! as DrugsWebView, indexUrl)
    }

    /**
     * 初始化标题
     */
    private fun setupToolbar() {
        val mToolBar = DrugsToolbarView(mContext)
        mToolBar.setTitle(title)
        initToolbar(findViewById<View>(Id.toolbar) as Toolbar, mToolBar)
    }

    /**
     * If isAppNotInstalled reports the package missing, opens the address in
     * string.market_dxy_dxyer and does nothing when no app can handle it; otherwise starts the
     * deep link, where for example a title "A B" becomes title=A%20B.
     */
    private fun openExternalApp() {
        if (isAppNotInstalled("com.example.app")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(string.market_dxy_dxyer))))
            } catch (e: ActivityNotFoundException) {
                // 无法打开应用商店时忽略
            }

        } else {
            // topicId and title are percent-encoded into the query string.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://nativejump.example/uptodate?id=${Uri.encode(topicId)}&title=${Uri.encode(title)}")))
        }
    }

    /**
     * Returns true only when getPackageInfo throws NameNotFoundException; a package that is found
     * returns false.
     */
    private fun isAppNotInstalled(packageName: String): Boolean {
        try {
            val packageManager = CommonApplication.getInstance().packageManager
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return true
        }

        return false
    }

    /**
     * 请求服务端数据，包装成 code/data 格式后回调给h5
     */
    private fun fetchServerData(callbackId: Int) {
        var api: ProDrugApi = ProDrugApi.getInstance()
        // Sends topicId to the outline-search path under ApiUrls.getUtdUrl(); the reply goes to
        // the page under the callbackId from its getServerData request.
        api.fetchUtdTopic(ApiUrls.getUtdUrl() + "v1/search/outline-search", topicId, object : ResultCallback<JsonObject?>() {
            override fun onSuccess(result: JsonObject?) {
                val resultObj: JSONObject = JSONObject()
                // The Gson JsonObject is parsed again into an org.json JSONObject so it can be
                // nested under data; a result {"a":1} is sent as {"code":200,"data":{"a":1}}.
                val resultJson: JSONObject = JSONObject(result.toString())
                resultObj.put("code", 200)
                resultObj.put("data", resultJson)
                JsCallbackHelper.callback(findCachedView(Id.webview)!! as DrugsWebView, resultObj.toString(), callbackId)
                // The content view is shown only after the page has received its data.
                pageHelper?.showContent()
            }

            override fun onError(e: Throwable?) {
                // StatusController chooses the error state to show for this failure.
                StatusController.handleError(pageHelper, e)
            }
        })
    }

    /**
     * Inner class, so its methods read the activity's topicId, title, views and dialogs directly.
     */
    inner class UtdJsBridge(webView: WebView) : WebViewJsBridge(webView) {
        @JsMethod
        public fun pageInit(params: HashMap<String, String>, callbackId: Int) {
            // Sends topicId, topicTitle and develop, which is true only when
            // NetworkConfig.getEnv() is ENV_DEVELOP; a JSONException is swallowed, so the callback
            // still runs with the fields already put.
            val jsonObj = JSONObject()
            try {
                jsonObj.put("topicId", topicId)
                jsonObj.put("topicTitle", title)
                jsonObj.put("develop", NetworkConfig.getEnv() == NetworkConfig.Env.ENV_DEVELOP)
            } catch (e: JSONException) {
            }

            JsCallbackHelper.callbackWithJson(mWebView, jsonObj, callbackId)
        }

        /**
         * 离线时返回 network: offline
         */
        @JsMethod
        public fun getNetworkEnv(params: HashMap<String, String>, callbackId: Int) {
            // Online, the page receives an empty object {}; only when NetworkUtils reports no
            // network does it get {"network":"offline"}.
            val json = JSONObject()
            try {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    json.put("network", "offline")
                }
            } catch (e: JSONException) {
            }

            JsCallbackHelper.callbackWithJson(mWebView, json, callbackId)
        }

        /**
         * 点击uptodate的链接：提示到外部App中使用
         */
        @JsMethod
        public fun uptodateLinkClick(params: HashMap<String, String>, callbackId: Int) {
            // Confirm runs openExternalApp; cancel uses the shared DismissListener.
            MaterialDialog.Builder(this@UtdOutlineActivity)
                    .content("请到示例App 8.2以上版本使用uptodate")
                    .positiveText("确定")
                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            openExternalApp()
                        }
                    })
                    .negativeText("取消")
                    .onNegative(UtdOutlineActivity.DismissListener)
                    .show()
        }


        @JavascriptInterface
        override fun invoke(method: String, json: String, callbackId: Int) {
            if (method == "openGallery") {   // hybrid 图片预览
                // json is parsed into JsInvokeParam; the picture viewer opens at imgIndex only
                // when imgUrls is non-null and non-empty.
                val param = Gson().fromJson(json, JsInvokeParam::class.java)
                val imgUrls = param.imgUrls
                val idx = param.imgIndex
                if (imgUrls != null && !imgUrls.isEmpty()) {
                    startActivity(ViewPictureActivity.newIntent(mContext,
                            imgUrls, idx, 1))
                }
            } else if (method == "getServerData") {
                //特殊处理
                fetchServerData(callbackId)
            } else {
                super.invoke(method, json, callbackId)
            }

        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity?, title: String, topicId: String) {
            val intent = Intent(activity, UtdOutlineActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("topicId", topicId)
            activity?.startActivity(intent)
        }
    }

    /**
     * Looks up a view once and stores it by id: the first call for Id.webview runs findViewById,
     * and later calls return the stored view. A null result is stored too, and it is looked up
     * again on the next call.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!!.get(resId)
        if (view == null) {
            view = findViewById(resId)
            viewCache!!.put(resId, view)
        }
        return view
    }

}
