/*
 * Displays the local page infectionTable.html in a DrugsWebView and adds a network-error state
 * with retry. onViewCreated wraps the web view in a StatusController, and the refresh callback
 * reloads the page. setupWebView overrides the BaseFragment hook to install an error-handling
 * client, register the JS bridge and load the page. LiverTableJsBridge intercepts the
 * "openGallery" action to open the first image URL in InfectionDrugLiverPicActivity and passes
 * every other action to the base bridge.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsBridgeHandler
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.model.JsInvokeParam
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView
import cn.sylatec.medicinehelper.common.webtool.ErrorHandlingWebViewClient
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import com.google.gson.Gson

class LiverTableFragment : BaseFragment() {

    companion object {

        fun newInstance(): LiverTableFragment {
            return LiverTableFragment()
        }

    }

    /**
     * Assigned in onViewCreated. The web client's onNetworkError uses it to switch to the
     * no-network view, and the refresh callback uses it to switch back.
     */
    private var webViewHelper: StatusController? = null

    private val htmlPage = "infectionTable.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageName = "infection_liver_drug"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_infection_drug_liver_table, container, false)
        bindBaseView(view.findViewById(R.id.homeSwipeContentLayout))
        return wrapWithStatus(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<DrugsToolbarView>(R.id.DrugsToolbarView)!!
        toolbar.setTitle("肝药酶代谢")
        bindBaseView(toolbar)

        // Refreshable means the status layout offers a retry; retry reloads the same page and
        // shows the content immediately, without waiting for the load to finish.
        webViewHelper = StatusController.wrap(view!!.findViewById<DrugsWebView>(R.id.webview)!!, object : StatusProvider() {
            override fun onNetworkRefresh(view: View?) {
                super.onNetworkRefresh(view)
                JsBridgeConfig.loadUrl(mContext, this@LiverTableFragment.view!!.findViewById<DrugsWebView>(R.id.webview)!!, htmlPage)
                webViewHelper?.showContent()
            }

            override fun isRefreshable(): Boolean {
                return true
            }
        })
    }

    override fun setupWebView() {
        super.setupWebView()
        view!!.findViewById<DrugsWebView>(R.id.webview)!!.initWebSettings()
        // Only network errors are overridden, and they switch the wrapped view to its no-network
        // state; any other errors stay with the base client.
        view!!.findViewById<DrugsWebView>(R.id.webview)!!.webViewClient = object : ErrorHandlingWebViewClient() {
            override fun onNetworkError() {
                super.onNetworkError()
                webViewHelper?.showNoNetwork()
            }
        }
        // The bridge is registered before loadUrl so the page's JavaScript calls can be routed as
        // soon as it loads.
        JsBridgeConfig.setupWebView(view!!.findViewById<DrugsWebView>(R.id.webview)!!, JsBridgeHandler(), LiverTableJsBridge(view!!.findViewById<DrugsWebView>(R.id.webview)!!))
        JsBridgeConfig.loadUrl(mContext, view!!.findViewById<DrugsWebView>(R.id.webview)!!, htmlPage)

    }

    inner class LiverTableJsBridge(webView: WebView) : cn.sylatec.library.jsbridge.WebViewJsBridge(webView) {
        @JavascriptInterface
        override fun invoke(action: String?, obj: String?, callbackId: Int) {
            if ("openGallery" == action) {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_picture")
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // obj is parsed as JsInvokeParam JSON, and only the first URL in imgUrls is
                    // used. A null or empty list returns without any further action or callback.
                    val param = Gson().fromJson(obj, JsInvokeParam::class.java)
                    val images = param.imgUrls
                    if (images == null || images.isEmpty()) {
                        return
                    }
                    // 启动
                    InfectionDrugLiverPicActivity.start(context, images[0])
                } else {
                    // Images need a connection, so without one the user gets a toast and nothing
                    // is parsed.
                    ToastUtil.show(mContext, getString(R.string.img_need_network))
                }
            } else {
                // Every action other than openGallery is left to the base bridge, together with
                // its callback id.
                super.invoke(action, obj, callbackId)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
