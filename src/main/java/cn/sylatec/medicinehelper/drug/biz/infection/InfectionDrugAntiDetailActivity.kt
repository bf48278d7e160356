/*
 * Renders an antibacterial spectrum page in a WebView and talks to it through a JS bridge: the
 * page calls pageInit to pull the spectrum type from the launching Intent and the current
 * bacterium filter code. The toolbar title toggles a slide-down filter panel with a mask behind
 * it; picking an option stores its code in bacteriumType, shows its label as the title and reloads
 * the page, which then asks pageInit again and gets the new code. The bridge also answers
 * network-state queries, opens the level explanation dialog and, through invoke, an image viewer.
 * bacteriumType is the state shared by the filter UI and the bridge.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import cn.sylatec.library.jsbridge.JsBridgeClient
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsCallbackHelper
import cn.sylatec.library.jsbridge.JsMethod
import cn.sylatec.library.jsbridge.WebViewJsBridge
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.model.JsInvokeParam
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.webtool.DrugsWebView
import cn.sylatec.medicinehelper.drug.R
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashMap

class InfectionDrugAntiDetailActivity : BaseSwipeBackActivity(), View.OnClickListener {

    /**
     * Sent to the page unchanged in pageInit.
     */
    private var spectrumType = ""

    /**
     * Used only as an analytics extra when a filter is picked.
     */
    private var title = ""

    /**
     * Starts at the code of the first map entry, matching the toolbar's initial label.
     */
    private var bacteriumType = "all"

    private val htmlPath = "antibacterialSpectrum.html"

    /**
     * mapOf keeps insertion order, so elementAt(i) pairs the i-th panel child with the i-th entry;
     * keys are also the shown labels, and codes are looked up again by label text.
     */
    private val filterCodes = mapOf(
            "全部" to "all",
            "需氧革兰阳性球菌" to "oxyGramPCo",
            "需氧革兰阳性杆菌" to "oxyGramPBl",
            "需氧革兰阴性肠杆菌" to "oxyGramNEb",
            "其他需氧革兰阴性杆菌" to "othOxyGramNBl",
            "需氧非发酵革 G- 杆菌" to "oxyNFGramNBl",
            "需氧细胞壁缺失菌" to "oxyCWDBt",
            "厌氧革兰阴性菌" to "noxyGramNBt",
            "厌氧革兰阳性菌" to "noxyGramPBt"
    )

    /**
     * Built once in onCreate and reused for every toggle of the panel.
     */
    private var slideInAnimation: TranslateAnimation? = null
    private var slideOutAnimation: TranslateAnimation? = null

    private var titleView: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infection_drug_anti_detail)
        pageName = "infection_anti_bacteria"
        // The !! throws if the extra is missing; start writes both keys, though the values it
        // writes may be null.
        spectrumType = intent.getStringExtra(EXTRA_SPECTRUM_TYPE)!!
        title = intent.getStringExtra(EXTRA_TITLE)!!
        setupToolbar()
        createAnimations()
        setupFilterOptions()
        loadWebView()
    }

    private fun createAnimations() {
        // Y moves from minus one own height to zero, so the panel slides down into place in 200
        // ms.
        slideInAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
        )
        slideInAnimation?.duration = 200
        // The reverse: from its place up by one own height.
        slideOutAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f
        )
        slideOutAnimation?.duration = 200
    }

    private fun setupFilterOptions() {
        val filterList = findViewById<ViewGroup>(R.id.dialog_select)!!
        val count = filterList.childCount
        // Every child is cast to TextView, so the panel may hold only TextViews; children past the
        // nine entries keep their text and get no click listener.
        for (i in 0 until count) {
            val child = filterList.getChildAt(i)
            val assistTv = child as TextView
            if (i < filterCodes.entries.size) {
                val filterLabel = filterCodes.entries.elementAt(i).key
                assistTv.text = filterLabel
                assistTv.setOnClickListener(this)
            }
        }

        // The mask is visible only while the panel is open, so tapping it always closes the panel.
        findViewById<View>(R.id.view_mask)!!.setOnClickListener {
            toggleFilterDialog()
        }
    }

    private fun setupToolbar() {
        val view = layoutInflater.inflate(R.layout.toolbar_infection_anti_detail, null, false)
        view.findViewById<View>(R.id.iv_back)!!.setOnClickListener {
            finish()
            AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_back_homepage")
        }
        // Kept so onClick can show the picked label as the title.
        titleView = view.findViewById<TextView>(R.id.tv_title)!!
        titleView?.let {
            it.text = "全部"
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AnalyticsUtils.trackEvent(mContext, pageName, "click_filter")
                    toggleFilterDialog()
                }
            })
        }
        view.findViewById<TextView>(R.id.tv_level)!!.setOnClickListener {
            InfectionAntiLevelActivity.start(this)
            AnalyticsUtils.trackEvent(mContext, pageName, "click_bubble_comment")
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        super.initToolbar(toolbar, view)
    }

    private fun toggleFilterDialog() {
        val selectView = findViewById<View>(R.id.dialog_select)!!
        // Only GONE counts as closed; VISIBLE or INVISIBLE take the closing branch.
        if (selectView.visibility == View.GONE) {
            findViewById<View>(R.id.dialog_select)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.dialog_select)!!.startAnimation(slideInAnimation)

            // Highlight the option matching the current filter
            val filterList = findViewById<ViewGroup>(R.id.dialog_select)!!
            val count = filterList.childCount
            for (i in 0 until count) {
                val child = filterList.getChildAt(i)
                val assistTv = child as TextView
                // E.g. with bacteriumType "all", only the child whose text maps to "all" gets the
                // accent color.
                val code = filterCodes[assistTv.text]
                if (bacteriumType == code) {
                    assistTv.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                } else {
                    assistTv.setTextColor(ContextCompat.getColor(this, R.color.color_333333))
                }
            }

            findViewById<View>(R.id.view_mask)!!.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.dialog_select)!!.startAnimation(slideOutAnimation)
            findViewById<View>(R.id.dialog_select)!!.visibility = View.GONE
            findViewById<View>(R.id.view_mask)!!.visibility = View.GONE
        }
    }

    private fun loadWebView() {
        findViewById<DrugsWebView>(R.id.webview)!!.initWebSettings()
        // A new handler and bridge are set up on each call, since onClick reloads the page through
        // this method for every filter change.
        JsBridgeConfig.setupWebView(findViewById<DrugsWebView>(R.id.webview)!!, JsBridgeClient(), JsBridgeHandler(findViewById<DrugsWebView>(R.id.webview)!!))
        JsBridgeConfig.loadUrl(this, findViewById<DrugsWebView>(R.id.webview)!!, htmlPath)
    }

    inner class JsBridgeHandler(webView: WebView) : WebViewJsBridge(webView) {

        @JsMethod
        @Throws(JSONException::class)
        fun pageInit(params: HashMap<String, String>, callback: Int) {
            // Replies through the callback id the page passed, with the values current at call
            // time.
            val jsonObject = JSONObject()
            jsonObject.put("AntibacterialSpectrumType", spectrumType)
            jsonObject.put("BacteriumType", bacteriumType)
            JsCallbackHelper.callbackWithJson(findViewById<DrugsWebView>(R.id.webview)!!, jsonObject, callback)
        }

        @JsMethod
        fun openIntroduction(params: HashMap<String, String>, callback: Int) {
            AnalyticsUtils.trackEvent(mContext, pageName, "click_bubble_comment")
            LevelIntroDialog.show(supportFragmentManager)
        }

        @JsMethod
        fun getNetworkEnv(params: HashMap<String, String>, callback: Int) {
            val jsonObject = JSONObject()
            // Online gives an empty object; only offline adds network = "offline".
            try {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    jsonObject.put("network", "offline")
                }
            } catch (ignored : JSONException) {
            }
            JsCallbackHelper.callbackWithJson(mWebView, jsonObject, callback)
        }

        @JavascriptInterface
        override fun invoke(cmd: String?, data: String?, callback: Int) {
            // Exposed to page JavaScript; only openGallery is handled here and any other command
            // goes to WebViewJsBridge.invoke.
            if ("openGallery" == cmd) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // The data JSON carries the image URLs and start index; the viewer opens only
                    // for a non-empty list, and offline shows a toast instead.
                    val jsInvokeParam = Gson().fromJson(data, JsInvokeParam::class.java)
                    val urls = jsInvokeParam.imgUrls
                    val index = jsInvokeParam.imgIndex
                    if (urls != null && !urls.isEmpty()) {
                        startActivity(ViewPictureActivity.newIntent(mContext, urls, index, 1))
                    }
                } else {
                    ToastUtil.showToast(mContext, getString(R.string.img_need_network))
                }
            } else {
                super.invoke(cmd, data, callback)
            }
        }
    }

    override fun onClick(v: View?) {
        // This listener is set only on the filter TextViews, so the cast holds.
        val filterTv = v as TextView
        val text = filterTv.text
        text ?: return
        titleView?.text = text
        val code = filterCodes[text]
        // Looks up the code for the tapped label, e.g. the first label yields "all".
        bacteriumType = code.toString()
        loadWebView()
        findViewById<View>(R.id.dialog_select)!!.visibility = View.GONE
        findViewById<View>(R.id.view_mask)!!.visibility = View.GONE
        // LinkedHashMap keeps the extras in insertion order.
        val extra : MutableMap<String, Any> = LinkedHashMap()
        extra["antibacteria"] = title
        AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_filter_item", "", text.toString(), extra)
    }

    companion object Launcher {

        /**
         * Shared by start and onCreate so the writer and the reader use the same keys.
         */
        private var EXTRA_SPECTRUM_TYPE: String = "antibacterialSpectrumType"
        private var EXTRA_TITLE: String = "title"

        fun start(context: Context?, spectrumType: String?, title: String?) {
            val intent = Intent(context, InfectionDrugAntiDetailActivity::class.java)
            intent.putExtra(EXTRA_SPECTRUM_TYPE, spectrumType)
            intent.putExtra(EXTRA_TITLE, title)
            context?.startActivity(intent)
        }

    }

}
