/*
 * Shows one infection-treatment record in a WebView page that builds itself from data the activity
 * supplies. onCreate reads the id and title from the intent, sets up the bottom toolbar for
 * favoriting and sharing, then asks DrugService for the detail. On success, each non-empty field
 * is wrapped into an HTML section, the result is stored in bodyHtml, and only then is the local
 * page loaded. The page pulls title, bodyHtml and font scale back through the pageInit bridge
 * method. The favorite icon follows FavoriteChangeEvent posts of type 9, and favorites are synced
 * in onStop.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsBridgeHandler
import cn.sylatec.library.jsbridge.JsCallbackHelper
import cn.sylatec.library.jsbridge.JsMethod
import cn.sylatec.library.jsbridge.WebViewJsBridge
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.base.activity.BaseWebDetailActivity
import cn.sylatec.medicinehelper.common.dialog.ShareDialog
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager
import cn.sylatec.medicinehelper.common.model.InfectionDetail
import cn.sylatec.medicinehelper.common.model.ShareBean
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.FragmentUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar
import cn.sylatec.medicinehelper.drug.DrugResources
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * 感染用药详情
 */
@Route(path = "/drug/infection/detail")
class InfectionDrugDetailActivity : BaseWebDetailActivity() {
    companion object {
        /**
         * Puts the "id" and "title" extras that onCreate reads back; with a null context no
         * activity is started.
         */
        fun start(context: Context?, id: String, title: String) {
            val intent = Intent(context, InfectionDrugDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("title", title)
            context?.startActivity(intent)
        }
    }

    /**
     * An empty value makes loadDetail skip the request. createShareBean parses it with toInt().
     */
    private var infectionId = ""
    /**
     * Local page opened through JsBridgeConfig.loadUrl; its content arrives through pageInit, not
     * through the URL.
     */
    private val detailPage = "detail_specification.html"

    /**
     * Filled in onSuccess right before the page is loaded, so pageInit returns an empty body only
     * if the page runs without a successful load.
     */
    private var bodyHtml = ""
    /**
     * Starts as the intent title and is replaced by detail.disease when that is non-empty;
     * analytics, sharing and pageInit all read the current value.
     */
    private var title = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 获取数据
        title = intent.getStringExtra("title") ?: ""
        infectionId = intent.getStringExtra("id") ?: ""

        // Passed as the page argument of every analytics event sent from this screen.
        pageName = "infection_detail"

        setupTitle()
        initBottomToolbar()
        loadDetail()
        setupWebView()
    }

    override fun onStop() {
        super.onStop()
        // Uses the same favorite type 9 as the isFavorite, toggleFavorite and FavoriteChangeEvent
        // checks elsewhere in this activity.
        FavoriteManager.syncFavorites(mContext, 9, false)
    }

    private fun initBottomToolbar() {
        bottomToolbar.setStyle(DrugsBottomToolbar.BOOKMARKED)
        bottomToolbar.setDrugsBottomToolbarListener(object : DrugsBottomToolbar.TabClickListener {
            override fun onTabClick(position: Int) {
                // Tab 2 toggles the favorite and tab 3 opens the share dialog; other positions do
                // nothing here.
                if (position == 2) {
                    //收藏或取消收藏
                    if (FavoriteManager.isFavorite(this@InfectionDrugDetailActivity, 9, infectionId)) {
                        AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_cancel_fav_infection", infectionId, title)
                    } else {
                        AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_fav_infection", infectionId, title)
                    }
                    // The icon is not refreshed in this listener; refreshFavorState runs from
                    // onEvent when a type 9 change arrives.
                    FavoriteManager.toggleFavorite(this@InfectionDrugDetailActivity, 9, infectionId)
                } else if (position == 3) {
                    // 跳转到分享对话框
                    val shareDialogFragment = ShareDialog.newInstance(4, createShareBean())
                    shareDialogFragment.setChannelClickListener(object : ShareDialog.OnChannelClickListener {
                        override fun onClickChannel(channel: Int) {
                            // The chosen channel goes into the extra parameter map under the key
                            // "channel".
                            val eventParams = HashMap<String, Any>()
                            eventParams.put("channel", channel)
                            AnalyticsUtils.trackEventFull(mContext, pageName, "click_infection_share", infectionId, title, "",
                                    eventParams)
                        }
                    })
                    FragmentUtils.addDialogFragment(this@InfectionDrugDetailActivity, shareDialogFragment, "ShareGuideDetailFragment")
                }
            }
        })
        // Sets the initial icon from the stored favorite state before any event arrives.
        refreshFavorState()
    }

    // 分享数据
    private fun createShareBean(): ShareBean {
        val shareBean = ShareBean()
        shareBean.id = infectionId
        shareBean.title = title
        shareBean.imageUrl = getString(DrugResources.string.drugs_app_icon)
        shareBean.description = "首选治疗方案"
        // The id is formatted into the share URL as an integer; for id "123" the number 123 is
        // substituted.
        shareBean.shareUrl = getString(DrugResources.string.share_infection_url, infectionId.toInt())
        val shareAt = getString(DrugResources.string.share_at)
        // Joins title, two spaces, share URL, one space and the mention text.
        shareBean.weiboContent = shareBean.title + "  " + shareBean.shareUrl + " " + shareAt

        // 卡片相关
        shareBean.shareIconId = DrugResources.Drawable.icon_120
        shareBean.shareAppName = getString(DrugResources.string.app_name)
        shareBean.shareAppSiteUrl = getString(DrugResources.string.app_site_url)
        return shareBean
    }

    private fun refreshFavorState() {
        val favor = FavoriteManager.isFavorite(this, 9, infectionId)
        bottomToolbar.setFavorState(favor)
    }

    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {
            // Finishes the progress bar once a page loads.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This is where the progress bar finishes once a page loads. onSuccess finishes it
                // when there is no content, and onError finishes it on failure.
                progressBar.finish()
            }
        }
        // Registers InfectionJsBridge, whose methods the page calls to fetch its content and the
        // network state.
        JsBridgeConfig.setupWebView(webView, JsBridgeHandler(), InfectionJsBridge(webView))
    }

    private fun setupTitle() {
        mDrugsToolbarView.setTitle("感染用药详情")
    }

    @Subscribe
    fun onEvent(changeEvent: FavoriteChangeEvent) {
        // Favorite changes of other types are ignored.
        if (changeEvent.type == 9) {
            refreshFavorState()
        }
    }

    /**
     * With an empty id nothing is requested, and the progress bar is not finished here.
     */
    private fun loadDetail() {
        if (infectionId != "") {
            DrugService.getInstance().subscribeInfectionDetail(infectionId, object : ResultCallback<InfectionDetail>() {
                override fun onSuccess(detail: InfectionDetail?) {
                    if (detail != null) {
                        val body = buildDetailHtml(detail)
                        // A null detail or an empty body falls through to finish the progress bar
                        // without loading the page.
                        if (!body.isNullOrEmpty()) {
                            bodyHtml = body
                            // Loaded only after bodyHtml is set, so pageInit returns the new body.
                            JsBridgeConfig.loadUrl(this@InfectionDrugDetailActivity, webView, detailPage)
                            return
                        }
                    }
                    progressBar.finish()
                }

                override fun onError(e: Throwable?) {
                    progressBar.finish()
                }
            })
        }
    }


    /**
     * Appends one section per non-empty field, in the fixed order below, and skips null or empty
     * fields. If every field is empty it returns "", which loadDetail treats as no content. As a
     * side effect it overwrites title with the disease name.
     */
    private fun buildDetailHtml(detail: InfectionDetail): String {
        val builder = StringBuilder()
        // 标题
        val diseaseTitle = detail.disease
        if (!diseaseTitle.isNullOrEmpty()) {
            title = diseaseTitle
        }
        // 解剖学
        val anatomySpecificSituationStr = detail.anatomySpecificSituation
        if (!anatomySpecificSituationStr.isNullOrEmpty()) {
            builder.append(wrapSection("特定情况", anatomySpecificSituationStr))
        }

        val anatomyDisplayStr = detail.anatomyDisplay
        if (!anatomyDisplayStr.isNullOrEmpty()) {
            builder.append(wrapSection("特定情况列表展示", anatomyDisplayStr))
        }

        val anatomyPeopleStr = detail.anatomyPeople
        if (!anatomyPeopleStr.isNullOrEmpty()) {
            builder.append(wrapSection("人群或其他分类", anatomyPeopleStr))
        }

        val anatomySiteStr = detail.anatomySite
        if (!anatomySiteStr.isNullOrEmpty()) {
            builder.append(wrapSection("解剖学部位", anatomySiteStr))
        }

        val anatomyPreventionStr = detail.anatomyPrevention
        if (!anatomyPreventionStr.isNullOrEmpty()) {
            builder.append(wrapSection("预防或诊断", anatomyPreventionStr))
        }

        val anatomySupplementStr = detail.anatomySupplement
        if (!anatomySupplementStr.isNullOrEmpty()) {
            builder.append(wrapSection("补充", anatomySupplementStr))
        }
        val anatomyGuideStr = detail.anatomyGuide
        if (!anatomyGuideStr.isNullOrEmpty()) {
            builder.append(wrapSection("指南", anatomyGuideStr))
        }
        val anatomyReferencesStr = detail.anatomyReferences
        if (!anatomyReferencesStr.isNullOrEmpty()) {
            builder.append(wrapSection("参考文献", anatomyReferencesStr))
        }

        val pathogenIStr = detail.pathogenI
        if (!pathogenIStr.isNullOrEmpty()) {
            builder.append(wrapSection("病原体I", pathogenIStr))
        }

        val pathogenIIStr = detail.pathogenII
        if (!pathogenIIStr.isNullOrEmpty()) {
            builder.append(wrapSection("病原体II", pathogenIIStr))
        }
        val pathogenIIIStr = detail.pathogenIII
        if (!pathogenIIIStr.isNullOrEmpty()) {
            builder.append(wrapSection("病原体III", pathogenIIIStr))
        }
        val pathogenSupplementStr = detail.pathogenSupplement
        if (!pathogenSupplementStr.isNullOrEmpty()) {
            builder.append(wrapSection("病原体 - 补充", pathogenSupplementStr))
        }
        // The disease value is used twice: as the page title above and as its own section here.
        val diseaseStr = detail.disease
        if (!diseaseStr.isNullOrEmpty()) {
            builder.append(wrapSection("疾病", diseaseStr))
        }
        val pathogenGuideStr = detail.pathogenGuide
        if (!pathogenGuideStr.isNullOrEmpty()) {
            builder.append(wrapSection("病原体 - 指南", pathogenGuideStr))
        }
        val pathogenReferencesStr = detail.pathogenReferences
        if (!pathogenReferencesStr.isNullOrEmpty()) {
            builder.append(wrapSection("病原体 - 参考文献", pathogenReferencesStr))
        }

        val treatmentProgramsFirstStr = detail.treatmentProgramsFirst
        if (!treatmentProgramsFirstStr.isNullOrEmpty()) {
            builder.append(wrapSection("推荐治疗方案 - 首选", treatmentProgramsFirstStr))
        }
        val treatmentProgramsSecondStr = detail.treatmentProgramsSecond
        if (!treatmentProgramsSecondStr.isNullOrEmpty()) {
            builder.append(wrapSection("推荐治疗方案 - 备选", treatmentProgramsSecondStr))
        }
        val treatmentCommentStr = detail.treatmentComment
        if (!treatmentCommentStr.isNullOrEmpty()) {
            builder.append(wrapSection("推荐治疗方案 - 备注", treatmentCommentStr))
        }
        val treatmentInstructionsStr = detail.treatmentInstructions
        if (!treatmentInstructionsStr.isNullOrEmpty()) {
            builder.append(wrapSection("推荐治疗方案 - 辅助诊断或治疗方法及说明", treatmentInstructionsStr))
        }

        return builder.toString()
    }


    /**
     * Values are concatenated without escaping, so HTML in body is rendered as markup. For title
     * "补充" and body "x" this yields an items div holding an h2 with "补充" and a content div with
     * "x".
     */
    private fun wrapSection(title: String, body: String): String {
        val header = "<div class=\"items\">"
        val titleHtml = "<h2>$title</h2>"
        val content = "<div class=\"content\">$body</div>"
        val footer = "</div>"
        return header + titleHtml + content + footer
    }

    /**
     * An inner class, so it reads the activity's current title and bodyHtml at call time.
     */
    inner class InfectionJsBridge(webView: WebView) : WebViewJsBridge(webView) {
        @JsMethod
        fun pageInit(params: HashMap<String, String>, callbackId: Int) {
            val json = JSONObject()
            try {
                json.put("title", title)
                json.put("body", bodyHtml)
                json.put("hideInstruction", true)
                // Lets the page scale its text to the font size stored in the app configuration.
                json.put("fontScale", CommonApplication.configStore.getFontScale())
            } catch (ignored: JSONException) {
            }

            JsCallbackHelper.callbackWithJson(mWebView, json, callbackId)
        }

        /**
         * 获取网络状态
         */
        @JsMethod
        fun getNetworkEnv(params: HashMap<String, String>, callbackId: Int) {
            // 判断网络环境 回调给js
            val json = JSONObject()
            try {
                // Only the offline case is reported; when the network is available the callback
                // receives an empty JSON object.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    json.put("network", "offline")
                }
            } catch (ignored: JSONException) {
            }

            JsCallbackHelper.callbackWithJson(mWebView, json, callbackId)
        }
    }
}
