/*
 * Shows one of two fixed Chinese HTML explanations in a web view: adverse-reaction frequency
 * grades or pharmacokinetic terms, chosen by an int extra. onCreate reads the extra, then
 * setupToolbar picks the title and prepareContent fills htmlContent. setupWebView then registers a
 * JS bridge and loads the page named by htmlFileName. That page calls pageInit, which returns
 * htmlContent as the "body" field of a JSON callback. The content must be set before the web view
 * loads, because the bridge reads the shared field whenever the page script asks for it.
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
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.drug.R
import kotlinx.android.synthetic.main.activity_ebm_desc.*
import org.json.JSONObject

class EbmInfoActivity : BaseSwipeBackActivity() {
    /**
     * Selects both title and body: 0 is adverse reactions, 1 is pharmacokinetics. Any other value
     * gives an empty body under the adverse-reaction title.
     */
    private var activityType: Int = 0

    /**
     * The page only provides a shell; its visible text arrives through the bridge, not from this
     * file name.
     */
    private val htmlFileName = "detail_specification.html"
    /**
     * Stays empty until prepareContent runs; PageInitBridge.pageInit reads it on each call.
     */
    private var htmlContent: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebm_desc)

        // A missing extra leaves type 0, so a bare launch shows the adverse-effects text.
        intent?.let {
            activityType = it.getIntExtra(EXTRA_TYPE, 0)
        }

        // The toolbar and content steps both depend on activityType, so they run after the extra
        // is read. prepareContent must also precede setupWebView so the page never receives an
        // empty body for types 0 or 1.
        setupToolbar()
        prepareContent()
        setupWebView()
    }

    private fun prepareContent() {
        // Example: a launch with type 2 falls to else, so pageInit returns "" and the toolbar
        // still reads "不良反应".
        htmlContent = when (activityType) {
            1 -> "<div class='items'><h2>1. Oral：口服生物利用度</h2><div class='content'><p>口服生物利用度是指药物经口服到达体循环的能力。它通常可以很好的告诉我们病人血液中的药物含量。通常来说，口服生物利用度低的药物要么在肠胃内的吸收不好，要么在肠道内被破坏，要么在进入血液系统前被肝脏代谢。这里的口服生物利用度数据主要是成人的数据，几乎很少有关于儿童和新生儿的口服生物利用度的数据。认识到这一点，这些数据仍然可以帮助我们推测母亲甚至婴儿是否能够吸收到产生治疗效果的药物血药浓度。这些数值代表了个体在口服药品后有多少百分比的口服剂量会进入到血液循环中。在很多情况下，某些药品的口服生物利用度没有被生产厂家列出来，取而代之的是一些术语，如：“完全（complete）”，“无（nil）”和“差（poor）”。我们在没有准确数据的情况下使用了这些术语来代表该药品的口服生物利用度。</p></div></div><div class='items'><h2>2. 分布-Vd：分布体积</h2><div class='content'><p>分布体积是一个非常有用的药代动力学数据，它描述了一个药在体内的分布情况。有高体积分布的药物在身体的一些其他部位会有很高的浓度，它们常常不一直待在血液内。                    例如：地高辛进入血液系统，然后快速离开血液系统进入心肌和骨骼肌。大多数药被留在了一些其他部位（100倍）。因此有着较大分布体积的药品（1-2L/kg）相比于小分布体积的药品（<1L/kg）一般需要更长的时间从体内清除。值得一提的是，有些药的血浆半衰期和其他偏远部位的半衰期完全不一样，因为分布体积是半衰期的自变量之一。我们发现，有着较高分布体积的药物在乳汁中含量通常较低。我们在这里使用的单位是L/kg。</p></div></div><div class='items'><h2>3. PB：蛋白结合率</h2><div class='content'><p>大部分的药物以结合血浆蛋白和其他蛋白质的形式在体内循环。如果，一个药拥有很高的蛋白结合率，那么它很难进入乳汁当中。结合率越高，进入乳汁的可能性越低。为了减少哺乳期间婴儿从乳汁中获取的药物，我们应该试着多去选择有高蛋白结合率的药物。比较好的蛋白结合率一般在90%以上。</p></div></div><div class='items'><h2>4. M/P：乳汁和血浆比值</h2><div class='content'><p>milk/plasma ratio，这个数值是乳汁药物浓度与母亲体内血药浓度的比值。如果这个比值很大（>1-5），说明这个药品在乳汁中的浓度很高。如果这个比值很小（<1），这代表只有很少一部分药品进入了乳汁（这是很好的）。尽管我们要去选择一些低M/P的药物，但是进入乳汁药物的多少从根本上取决于母亲的血药浓度。即使一个药品有很高的M/P，如果它的血药浓度很低，进入乳汁药品的浓度仍然很低。</p></div></div><div class='items'><h2>5. RID：相对婴儿剂量</h2><div class='content'><p>相对婴儿剂量的计算方式是将通过乳汁的婴儿剂量（mg/kg/day）除以母亲剂量（mg/kg/day），用这样的体重标准化方法，我们可以知道，这个婴儿在摄取百分之多少的“母亲剂量”。许多医务工作者现在喜欢用这个方法，因为它更好地告诉我们有多少相对剂量是转化给了婴儿。大多数研究者认为小于10%是对哺乳期婴儿来说是比较安全的。</p></div></div><div class='items'><h2>6. Tmax：血浆浓度达峰时间</h2><div class='content'><p>这是血药浓度在给药之后达到最高的时间间隔。一般来说可用于血药浓度监测，确定药物在体内的最高的浓度。对于哺乳来说，我们应该告知哺乳的母亲尽量避免在Tmax的时候进行哺乳或者尽量选择Tmax比较段的药物。</p></div></div><div class='items'><h2>7. pKa：酸解离常数</h2><div class='content'><p>pKa是一个pH值，在这个pH值下药物会均等分为一半离子化一半非离子化。药物离子化的越多，药物越难被吸收，也越难进入乳汁。因此我们可以根据pKa来判断药物吸收的位置。通常当药物的pKa值大于7.2时，我们认为它比较容易进入乳汁，有比较高的M/P。所以，对于哺乳而言，我们一般选择pKa比较低的药物。</p></div></div><div class='items'><h2>8. T1/2：消除半衰期</h2><div class='content'><p>消除半衰期是药物非常重要的药代动力学参数。对于治疗窗较窄的药物，半衰期能够非常好地指示血药浓度监测的间隔。对于哺乳期母亲而言，我们一般会优先选择半衰期较短的药物以减少药物进入乳汁。</p></div></div><div class='items'><h2>9. MW：分子量</h2><div class='content'><p>分子量是药物非常重要的特质。它是决定药物是否进入乳汁最重要的因素之一。有较小分子量（<200）的药物可以很轻易地透过细胞膜上的小孔进入乳汁。因此，分子量越小的药物越容易进入乳汁。一些蛋白类药物有着非常大的分子量，它们很难进入乳汁当中。因此，我们应当选择一些分子量更大的药物以减少药物进入乳汁对婴儿造成伤害。</p></div></div>"

            0 -> "<div class='items'><h2>不良反应发生率说明</h2><div class='content'><p>                1. 十分常见（≥10％）                2. 常见（1％～10％，含1％）                3. 偶见（0.1％～1％，含0.1％）                4. 罕见（0.01％～0．1％，含0.01％）                5. 十分罕见（＜0.01％）                    数据来源：国际医学科学组织委员会（CIOMS）                6. 严重不良反应事件的定义：当病人出现了以下情况时，应视为严重不良反应事件，并上报有关部门：                    a. 死亡                    b. 威胁生命                    c. 住院（导致或延长）                    d. 残疾 - 患者身体机能/结构，身体活动或生活质量出现显着，持续或永久变化，损伤，破坏或破坏。                    e. 导致先天性异常                    f. 需要干预以防止永久损伤或损坏                    定义来源：https://www.fda.gov/Safety/MedWatch/HowToReport/ucm053087.htm</p></div></div>"
            else -> ""
        }
    }

    private fun setupWebView() {
        // The fake progress starts before loading and is stopped only in onPageFinished below.
        progressbar.startFakeProgress()
        webview.initWebSettings()
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressbar.finish()
            }
        }
        // The bridge is registered before loadUrl, so pageInit is already reachable when the
        // page's script first runs.
        JsBridgeConfig.setupWebView(webview, JsBridgeHandler(), PageInitBridge())
        JsBridgeConfig.loadUrl(this, webview, htmlFileName)
    }

    private fun setupToolbar() {
        val actionBarToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val toolbarView = DrugsToolbarView(mContext)
        // The else branch repeats the type-0 title, so unknown types look like the
        // adverse-reaction screen.
        val title = when (activityType) {
            0 -> "不良反应"

            1 -> "药物代谢动力学数据"

            else -> "不良反应"
        }
        toolbarView.setTitle(title)
        initToolbar(actionBarToolbar, toolbarView)
    }

    /**
     * Declared inner so pageInit can read the enclosing activity's htmlContent.
     */
    inner class PageInitBridge : WebViewJsBridge(webview) {
        // Hands the prepared HTML body to the page script
        @JsMethod
        fun pageInit(params: HashMap<String, String>, callbackId: Int) {
            // The reply has the shape {"body": "<html fragment>"}. The callbackId routes it back
            // to the script call that is waiting for it.
            val result = JSONObject()
            result.put("body", htmlContent)
            JsCallbackHelper.callbackWithJson(mWebView, result, callbackId)
        }
    }

    companion object {
        /**
         * The same key is written by start and read back in onCreate, where a missing value
         * defaults to 0.
         */
        private const val EXTRA_TYPE = "type"

        @JvmStatic
        fun start(context: Context?, type: Int) {
            val intent = Intent(context, EbmInfoActivity::class.java)
            // Only 0 and 1 produce content, per prepareContent.
            intent.putExtra(EXTRA_TYPE, type)
            context?.startActivity(intent)
        }
    }
}
