/*
 * Shows one pathogen's treatment detail in a WebView. onCreate reads the id and title from the
 * intent, then asks DrugService for the detail. buildDetailHtml turns each non-empty field into an
 * HTML section and stores the result in body, and only then is the local page loaded. That page
 * pulls body and the font scale back through PathogenJsBridge.pageInit. The favorite icon toggles
 * type-10 favorites and is redrawn when a matching FavoriteChangeEvent arrives, while the share
 * icon opens a ShareDialog built from buildShareBean.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsBridgeHandler
import cn.sylatec.library.jsbridge.JsCallbackHelper
import cn.sylatec.library.jsbridge.JsMethod
import cn.sylatec.library.jsbridge.WebViewJsBridge
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity
import cn.sylatec.medicinehelper.common.dialog.ShareDialog
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager
import cn.sylatec.medicinehelper.common.model.JsInvokeParam
import cn.sylatec.medicinehelper.common.model.PathogenDetail
import cn.sylatec.medicinehelper.common.model.ShareBean
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DateUtil
import cn.sylatec.medicinehelper.common.util.FragmentUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_infection_drug_detail.*
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

/**
 * 病原体 详情
 */
@Route(path = "/drug/pathogen/detail")
class PathogenDetailActivity : NavigationActivity() {

    companion object {

        /**
         * Launches the screen with the "id" and "title" extras that onCreate reads back; with a
         * null context the safe call skips startActivity, so nothing opens.
         */
        fun start(context: Context?, id: String, title: String) {
            val intent = Intent(context, PathogenDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("title", title)
            context?.startActivity(intent)
        }
    }

    private var titleView: TextView? = null
    private var detailToolbar: DrugsToolbarView? = null
    /**
     * An empty id makes loadDetail skip the request and only stop the progress bar.
     */
    private var pathogenId = ""
    /**
     * The HTML built by buildDetailHtml reaches the page only when the page calls pageInit, so it
     * must be set before the page loads.
     */
    private var body = ""
    private var title = ""
    /**
     * The local page that loadDetail hands to JsBridgeConfig.loadUrl once body holds content.
     */
    private val detailPage = "detail_specification.html"
    /**
     * The server-provided display name; once set, it replaces the intent title in the toolbar and
     * in the share text.
     */
    private var showName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infection_drug_detail)
        // Missing extras fall back to empty strings, so the later pathogenId != "" check in
        // loadDetail covers an absent id.
        title = intent.getStringExtra("title") ?: ""
        pathogenId = intent.getStringExtra("id") ?: ""
        pageName = "infection_pathogen_detail"
        setupToolbar()
        bindActions()
        loadDetail()
        initWebView()
    }

    override fun onStop() {
        super.onStop()
        // Each time the screen leaves the foreground, it syncs favorites of type 10, the type this
        // screen toggles.
        FavoriteManager.syncFavorites(mContext, 10, false)
    }

    private fun bindActions() {
        refreshFavorIcon()
        //收藏
        iv_favor.setOnClickListener {
            // The event name is picked from the state before the toggle, so clicking an already
            // favorited item is logged as a cancel. The icon is not redrawn here; onEvent redraws
            // it when a type-10 FavoriteChangeEvent arrives.
            if (FavoriteManager.isFavorite(this, 10, pathogenId)) {
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_cancel_fav_pathogen",
                        pathogenId, title)
            } else {
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_fav_pathogen",
                        pathogenId, title)
            }
            FavoriteManager.toggleFavorite(this, 10, pathogenId)
        }
        iv_share.setOnClickListener {
            val shareDialog = ShareDialog.newInstance(5, buildShareBean())
            shareDialog.setChannelClickListener(object : ShareDialog.OnChannelClickListener {
                override fun onClickChannel(channel: Int) {
                    // The chosen share channel is logged as an extra "channel" parameter next to
                    // the id and title.
                    val params: MutableMap<String, Any> = HashMap()
                    params["channel"] = channel
                    AnalyticsUtils.trackEventFull(mContext, pageName,
                            "click_infection_pathogen_share",
                            pathogenId, title, "", params)
                }
            })
            FragmentUtils.addDialogFragment(this, shareDialog, "ShareGuideDetailFragment")
        }
    }

    private fun buildShareBean(): ShareBean {
        val shareBean = ShareBean()
        shareBean.apply {
            id = pathogenId
            // Inside apply, a bare title would mean the ShareBean's own field, so the activity's
            // title needs the qualified this@ form. The server showName wins whenever it is
            // non-empty.
            title = if (TextUtils.isEmpty(showName)) this@PathogenDetailActivity.title else showName
            imageUrl = getString(R.string.drugs_app_icon)
            description = "首选治疗方案"
            // The share URL format takes an Int, so the id must be numeric for toInt to succeed.
            shareUrl = getString(R.string.share_pathogen_url, pathogenId.toInt())
            // Here title resolves to the ShareBean title set just above. For example, a showName
            // of "X" gives "X  " followed by the share URL and the share_at string.
            weiboContent = "${title}  $shareUrl ${getString(R.string.share_at)}"
            shareIconId = R.drawable.icon_120
            shareAppName = getString(R.string.app_name)
            shareAppSiteUrl = getString(R.string.app_site_url)
        }
        return shareBean
    }

    private fun refreshFavorIcon() {
        if (FavoriteManager.isFavorite(this, 10, pathogenId)) {
            iv_favor.setImageResource(R.drawable.top_collect_sel)
        } else {
            iv_favor.setImageResource(R.drawable.tool_collect)
        }
    }

    private fun initWebView() {
        webview.initWebSettings()
        webview.webViewClient = object : WebViewClient() {
            // The progress bar finishes here only when a page has actually loaded; loadDetail
            // finishes it itself on every path that loads no page.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                web_load_progress.finish()
            }
        }
        // Registers PathogenJsBridge so the page's bridge calls reach pageInit, getNetworkEnv and
        // invoke.
        val jsHandler = JsBridgeHandler()
        JsBridgeConfig.setupWebView(webview, jsHandler,
                PathogenJsBridge(webview))
    }

    private fun setupToolbar() {
        val toolbarView = DrugsToolbarView(mContext)
        toolbarView.setTitle(title)
        toolbarView.setToolbarIcon(R.drawable.icon_more)
        detailToolbar = toolbarView
        initViews()
        initToolbar(findViewById<View>(R.id.toolbar) as Toolbar, toolbarView)
    }

    override fun onToolbarClick(toolbarTarget: DrugsToolbarView.ToolbarTarget?) {
        super.onToolbarClick(toolbarTarget)
        // Only the first right image opens the options menu; the superclass call above has already
        // dealt with the click first.
        if (toolbarTarget == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            showOptionMenu()
        }
    }

    override fun onFontScaleChanged(fontScale: Float) {
        // Forwards the new scale to the page's changeFontSize function; for example, 1.2 becomes
        // "javascript:changeFontSize(1.2)".
        webview.loadUrl("javascript:changeFontSize($fontScale)")
    }

    @Subscribe
    fun onEvent(event: FavoriteChangeEvent) {
        // Favorite changes of other types are ignored, so only type 10 redraws the icon here.
        if (event.type == 10) {
            refreshFavorIcon()
        }
    }

    private fun loadDetail() {
        // The fake progress keeps running until one of the finish calls below or onPageFinished
        // stops it.
        web_load_progress.startFakeProgress()
        if (pathogenId != "") {
            DrugService.getInstance().subscribePathogenDetail(pathogenId, object : ResultCallback<PathogenDetail?>() {
                override fun onSuccess(detail: PathogenDetail?) {
                    // Only a non-null detail with non-empty HTML loads the page. A null detail,
                    // empty HTML, an error or an empty id each finish the progress directly
                    // instead.
                    detail?.run {
                        val content = buildDetailHtml(this)
                        if (content.isNotEmpty()) {
                            body = content
                            // body is assigned on the line above before this call, because the
                            // page reads it back through pageInit once it has loaded.
                            JsBridgeConfig.loadUrl(this@PathogenDetailActivity, webview, detailPage)
                        } else {
                            web_load_progress.finish()
                        }
                    }
                    if (detail == null) {
                        web_load_progress.finish()
                    }
                }

                override fun onError(e: Throwable?) {
                    web_load_progress.finish()
                }
            })
        } else {
            web_load_progress.finish()
        }
    }

    private fun buildDetailHtml(detail: PathogenDetail): String {
        val sb = StringBuilder()
        // Besides returning HTML, this also renames the screen: title and the toolbar title switch
        // to showName when it is present.
        if (!TextUtils.isEmpty(detail.showName)) {
            showName = detail.showName
            title = detail.showName
            titleView?.text = showName
            detailToolbar?.setTitle(showName)
        }
        // Sections are appended in this fixed order and only for non-empty fields. If every field
        // is empty, the result is "" and loadDetail loads no page.
        if (!TextUtils.isEmpty(detail.diseaseName)) {
            val value = detail.diseaseName
            sb.append(buildItemHtml("疾病名称", value))
        }
        if (!TextUtils.isEmpty(detail.pathogenName)) {
            val value = detail.pathogenName
            sb.append(buildItemHtml("病原体", value))
        }
        if (!TextUtils.isEmpty(detail.specificSituation)) {
            val value = detail.specificSituation
            sb.append(buildItemHtml("特定情况", value))
        }
        if (!TextUtils.isEmpty(detail.firstPrograms)) {
            val value = detail.firstPrograms
            sb.append(buildItemHtml("首选药物", value))
        }
        if (!TextUtils.isEmpty(detail.firstProgramsComponent)) {
            val value = detail.firstProgramsComponent
            sb.append(buildItemHtml("首选药物成分", value))
        }
        if (!TextUtils.isEmpty(detail.secondPrograms)) {
            val value = detail.secondPrograms
            sb.append(buildItemHtml("次选方案", value))
        }
        if (!TextUtils.isEmpty(detail.secondProgramsComponent)) {
            val value = detail.secondProgramsComponent
            sb.append(buildItemHtml("次选方案成分", value))
        }
        if (!TextUtils.isEmpty(detail.otherDrugDescription)) {
            val value = detail.otherDrugDescription
            sb.append(buildItemHtml("其他有效药物/说明", value))
        }
        if (!TextUtils.isEmpty(detail.otherDrugComponent)) {
            val value = detail.otherDrugComponent
            sb.append(buildItemHtml("其他有效药物成分", value))
        }
        if (!TextUtils.isEmpty(detail.supplemen)) {
            val value = detail.supplemen
            sb.append(buildItemHtml("补充", value))
        }
        if (!TextUtils.isEmpty(detail.pathogenReferences)) {
            val value = detail.pathogenReferences
            sb.append(buildItemHtml("参考文献", value))
        }
        return sb.toString()
    }

    private fun buildItemHtml(title: String, desc: String): String {
        val subTitle = DateUtil.format(title)

        // The case-insensitive search matches ".jpg" anywhere in the text, not only at its end.
        // For example, "a.JPG" gives index 1, so the whole desc becomes an image source instead of
        // text.
        val endWithJpgBoolean = desc.indexOf(".jpg", 0, true)

        return if (endWithJpgBoolean != -1) {

            val content = "<img class='content-img' src='$desc'>"

            "<div class=\"items\"><h2>$subTitle</h2><div class=\"content\">$content</div></div>"
        } else {
            "<div class=\"items\"><h2>$subTitle</h2><div class=\"content\">$desc</div></div>"
        }
    }

    /**
     * An inner class so it can read the activity's body and call its startActivity.
     */
    inner class PathogenJsBridge(webView: WebView) : WebViewJsBridge(webView) {

        @JsMethod
        fun pageInit(params: HashMap<String, String>, callbackId: Int) {
            // The reply carries the HTML body, hideInstruction set to true, and the current font
            // scale from configStore. If a put throws, the reply is still sent with whatever keys
            // were already added.
            val res = JSONObject()
            try {
                res.put("body", body)
                res.put("hideInstruction", true)
                res.put("fontScale", CommonApplication.configStore.fontScale)
            } catch (e: JSONException) {
            }
            JsCallbackHelper.callbackWithJson(mWebView, res, callbackId)
        }

        @JsMethod
        fun getNetworkEnv(params: HashMap<String, String>, callbackId: Int) {
            // The reply is an empty object when a network is available and {"network":"offline"}
            // when not.
            val res = JSONObject()
            try {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    res.put("network", "offline")
                }
            } catch (e: JSONException) {
            }
            JsCallbackHelper.callbackWithJson(mWebView, res, callbackId)
        }

        @JavascriptInterface
        override fun invoke(method: String, json: String, callbackId: Int) {
            // openGallery is handled here: the JSON is parsed into JsInvokeParam, and
            // ViewPictureActivity opens at imgIndex only when imgUrls is non-null and non-empty.
            // Every other method name is passed to the base bridge.
            if ("openGallery" == method) {
                val param = Gson().fromJson(json, JsInvokeParam::class.java)
                val imgUrls = param.imgUrls
                val imgIndex = param.imgIndex
                if (imgUrls?.isNotEmpty() == true) {
                    startActivity(ViewPictureActivity.newIntent(mContext, imgUrls, imgIndex, 1))
                }
            } else {
                super.invoke(method, json, callbackId)
            }
        }
    }
}
