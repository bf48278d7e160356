/*
 * Shows one record, fetched by document id, as HTML inside a WebView. onCreate reads the id, sets
 * up the toolbar and the WebView with DetailJsBridge, and then asks DrugService for the record.
 * buildContent turns the fields of the answer's data into HTML sections in the order createLabels
 * fixes, keeping the title in searchResult and the references in referenceList. Only then is the
 * local template loaded, and the page pulls title, body and font scale through pageInit. Taps on
 * reference links come back as redirectReference and open the matching document in the PDF reader.
 */
package cn.sylatec.medicinehelper.drug.biz.drug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import cn.sylatec.library.jsbridge.JsBridgeConfig
import cn.sylatec.library.jsbridge.JsBridgeHandler
import cn.sylatec.library.jsbridge.JsCallbackHelper
import cn.sylatec.library.jsbridge.JsMethod
import cn.sylatec.library.jsbridge.WebViewJsBridge
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity
import cn.sylatec.medicinehelper.common.model.Reference
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.util.DateUtil
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView.ToolbarTarget
import cn.sylatec.medicinehelper.drug.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

class SuperInstructionDetailActivity : NavigationActivity() {
  /**
   * Insertion-ordered, so sections appear in the order createLabels adds them even though the
   * declared type is HashMap.
   */
  private val fieldLabels = createLabels()
  private val templateUrl = "detail_specification.html"

  /**
   * Filled by buildContent; redirectReference looks up titles here.
   */
  private var referenceList :ArrayList<Reference>? = null
  private var documentId = ""
  /**
   * Title sent to the page by pageInit.
   */
  private var searchResult = ""
  /**
   * Built HTML body; it stays empty until the detail answer arrives, and loadContent loads nothing
   * while it is empty.
   */
  private var content = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_super_instruction_detail)

    readIntent()
    setupToolbar()
    initContentViews()
    loadDetail()
  }

  private fun loadDetail() {
    addDisposable(DrugService.getInstance().getSiDetail(documentId,
        object : ResultCallback<JsonObject>() {
          override fun onSuccess(json: JsonObject?) {
            // Without a "data" member nothing is built or loaded.
            if (json != null && json.has("data")) {
              val dataJsonObject = json.get("data").asJsonObject
              content = buildContent(dataJsonObject)
              loadContent()
            }
          }

          override fun onError(e: Throwable?) {
            // Stops the fake progress here, since no page will finish loading to stop it.
            findViewById<FakeProgressbar>(R.id.progressbar)!!.finish()
            Toast.makeText(this@SuperInstructionDetailActivity, "加载失败", Toast.LENGTH_SHORT).show()
          }
        }))
  }

  private fun buildContent(jsonObject: JsonObject): String {
    val sb = StringBuilder()
    // Keys missing from the answer produce no section, while a JSON null produces a section with
    // empty content.
    for ((key, value) in fieldLabels) {
      if (jsonObject.has(key)) {
        val label = value
        val escapedLabel = DateUtil.format(label)
        // search_result is kept for the title instead of becoming a section.
        if (key == "search_result") {
           searchResult = if (!jsonObject.get(key).isJsonNull) {
             jsonObject.get(key).asString
           } else {
             ""
           }
        } else if (key == "referenceFullList") {
            val referenceData = StringBuilder()
            if (!jsonObject.get(key).isJsonNull) {
              val referenceListJson = jsonObject.get(key).asJsonArray
              // The token supplies the generic type that Gson needs to build the list.
              referenceList = Gson().fromJson<ArrayList<Reference>>(
                  referenceListJson.toString(),
                  ReferenceListToken().getType())
              referenceList?.apply {
                forEachIndexed { index, reference ->
                  val i = index + 1
                  // References without an id are shown as plain text, the others as links
                  if (reference.id.isNullOrEmpty()) {
                    // For two references, the first without an id and the second with id "42",
                    // this yields "<p>[1]title</p>" and then a link with data-id="42" and text
                    // "[2]title"; numbering counts all references.
                    referenceData.append(String.format("<p>[%s]%s</p>",
                        i, reference.title))
                  } else {
                    referenceData.append(String.format("<p><a class=\"reference\" data-id=\"%s\">[%s]%s</a></p>",
                        reference.id, i, reference.title))
                  }
                }
              }
            }
            // The references section is added even when the list is null, with empty content.
            sb.append(formatItem(escapedLabel, referenceData.toString()))
        } else {
          val htmlContent = if (!jsonObject.get(key).isJsonNull) {
            jsonObject.get(key).asString
          } else {
            ""
          }
          sb.append(formatItem(escapedLabel, htmlContent))
        }
      }
    }
    return sb.toString()
  }

  private fun formatItem(label: String, content: String): String {
    // Label and content are inserted as given, so content fields must already be HTML.
    return String.format("<div class=\"items\"><h2>%s</h2><div class=\"content\">%s</div></div>",
        label, content)
  }

  private fun loadContent() {
    // The template gets its body from pageInit, so it is loaded only once content is set.
    if (content.length > 0) {
      JsBridgeConfig.loadUrl(this, findViewById<CustomActionWebView>(R.id.webview), templateUrl)
    }
  }

  private fun initContentViews() {
    val progressBar = findViewById<FakeProgressbar>(R.id.progressbar)!!
    progressBar.startFakeProgress()
    super.initViews()
    setupWebView()
  }

  private fun setupWebView() {
    findViewById<CustomActionWebView>(R.id.webview)!!.initWebSettings()
    // The fake progress bar started in initContentViews stops when any page finishes loading.
    findViewById<CustomActionWebView>(R.id.webview)!!.webViewClient = object : WebViewClient() {

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val progressBar = findViewById<FakeProgressbar>(R.id.progressbar)!!
        progressBar.finish()
      }
    }
    // The bridge is in place before loadDetail runs, so the template can reach pageInit as soon as
    // it loads.
    JsBridgeConfig.setupWebView(findViewById<CustomActionWebView>(R.id.webview), JsBridgeHandler(),
        DetailJsBridge())
  }

  private fun setupToolbar() {
    val toolbarView = DrugsToolbarView(mContext).apply {
      setTitle("超说明书用药详情")
      setToolbarIcon(R.drawable.icon_more)
    }
    initToolbar(findViewById<Toolbar>(R.id.toolbar)!!, toolbarView)
  }

  private fun readIntent() {
    val intent = getIntent()
    if (intent != null) {
      // The intent must carry an "id" string extra, as start() puts, because the !! throws on
      // null.
      documentId = intent.getStringExtra("id")!!
    }
  }

  override fun onToolbarClick(target: ToolbarTarget?) {
    super.onToolbarClick(target)
    // Only the right image, set to the more icon in setupToolbar, opens the option menu.
    if (target == ToolbarTarget.RIGHT_IMAGE_1) {
      showOptionMenu()
    }
  }

  override fun onFontScaleChanged(fontScale: Float) {
    // Calls the page's changeFontSize function with the new scale, e.g.
    // javascript:changeFontSize(1.2).
    findViewById<CustomActionWebView>(R.id.webview)!!.loadUrl("javascript:changeFontSize($fontScale)")
  }

  private fun createLabels(): HashMap<String, String> {
    val map = LinkedHashMap<String, String>()
    // read by buildContent as the page's title (pageInit's "title"), not shown as a section
    map.put("search_result", "")
    map.put("indications", "超说明书适应症")
    map.put("prescription", "用法用量")
    map.put("evidenceLevel", "证据等级")
    map.put("efficacy", "疗效")
    map.put("mechanism", "作用机理")
    map.put("referenceFullList", "参考文献")
    return map
  }

  inner class DetailJsBridge : WebViewJsBridge(findViewById<CustomActionWebView>(R.id.webview)) {

    @JsMethod
    fun pageInit(params: HashMap<String, String>, callbackId: Int) {
      val dataObject = JSONObject()
      dataObject.put("title", searchResult)
      dataObject.put("body", content)
      // The current font scale from the config store lets the page start at the size the user
      // chose.
      dataObject.put("fontScale", CommonApplication.configStore.getFontScale())
      JsCallbackHelper.callbackWithJson(mWebView, dataObject, callbackId)
    }

    @JavascriptInterface
    override fun invoke(method: String, json: String, callbackId: Int) {
      // Expects JSON whose "id" is a decimal number string, since toLong throws otherwise. The
      // title of the matching reference, or "" when none matches, is passed to the PDF reader
      // along with 1002. If several references match, the last one's title is used.
      if ("redirectReference" == method) {
        val refObject = JSONObject(json)
        if (refObject.has("id")) {
          val cureId = refObject.getString("id")
          var name = ""
          referenceList?.forEach{ reference ->
              if (reference.id == cureId) {
                name = reference.title
              }
          }
          Navigator.openPdfReader(this@SuperInstructionDetailActivity, 1002,
              cureId.toLong(), name,
              true, CommonApplication.userStore.isProValid())
        }

      } else {
        super.invoke(method, json, callbackId)
      }
    }
  }

  companion object {

    @JvmStatic
    fun start(context: Context, id: String, title: String) {
      val intent = Intent(context, SuperInstructionDetailActivity::class.java)
      intent.putExtra("id", id)
      intent.putExtra("title", title)
      context.startActivity(intent)
    }
  }

}
