/*
 * Runs a drill-down infection search: a typed keyword fetches a grouped result, and tapping a row
 * loads a deeper list chosen by that row's type string, ending in a detail screen gated by pro
 * status. Every server list is mapped into Infection rows whose type field drives both the click
 * dispatch in createAdapter and the section headers in CompleteAdapter. The shared keyword field
 * holds the current query; searchKeyword callbacks compare against it to drop stale replies, and
 * it also feeds highlighting, analytics and one header. stateHelper switches the result list
 * between loading, content, empty and error views. isPro is read at creation and refreshed by the
 * pay callback, which redraws rows so lock icons change.
 */
package cn.sylatec.medicinehelper.drug.biz.infection

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.model.Infection
import cn.sylatec.medicinehelper.common.model.InfectionCompleted
import cn.sylatec.medicinehelper.common.model.InfectionGroupCompleted
import cn.sylatec.medicinehelper.common.model.InfectionSelect
import cn.sylatec.medicinehelper.common.model.PathogenSelect
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.network.model.DataList
import cn.sylatec.medicinehelper.common.service.ProPayService
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.TextHelper
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView
import cn.sylatec.medicinehelper.drug.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 感染用药 综合查询页面
 */
class InfectionSearchActivity : BaseSwipeBackActivity() {
    companion object {
    }

    /**
     * Placeholder shown in the empty search field; it is only a hint and is never searched.
     */
    private val hint = "青霉素"

    /**
     * Row type tags compared against Infection.type: inn, disease and pathogen rows come typed
     * from server data, while the two list types are assigned here by loadSpecialDiseases and
     * loadPathogens.
     */
    private val innType = "inn"
    private val diseaseType = "disease"
    private val pathogenType = "pathogen"
    private val diseaseListType = "disease_list"
    private val pathogenListType = "pathogen_list"

    private lateinit var mSearchView: DrugsSearchView

    /**
     * Created on first access in setupResultList; that call also installs the single click
     * listener that drives all navigation.
     */
    private val adapter by lazy { createAdapter() }

    /**
     * Cached pro status: it gates both detail openers and picks the arrow or lock icon in convert,
     * so it must be updated before any redraw.
     */
    private var isPro = false

    /**
     * The content view must be set before any findViewById; stateHelper is wrapped last, and until
     * then the show helpers do nothing because they use safe calls.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setupFadeTransition()
        setContentView(R.layout.activity_infection_drug_search)
        isPro = CommonApplication.userStore.isProValid()
        setupResultList()
        stateHelper = StatusController.wrap(findViewById(R.id.rl_result))
    }

    private fun setupResultList() {
        setupToolbar()
        findViewById<RecyclerView>(R.id.rl_result)!!.run {
            layoutManager = LinearLayoutManager(this@InfectionSearchActivity)
            adapter = this@InfectionSearchActivity.adapter
        }

        // Hides the keyboard on every scroll state change, including the return to idle, so the
        // results are not covered while the user browses.
        findViewById<RecyclerView>(R.id.rl_result)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
                super.onScrollStateChanged(view, newState)
                hideSoftKeyboard()
            }
        })
    }

    private fun setupToolbar() {
        // Inflated without a parent because initToolbar attaches it; the back button logs a cancel
        // event and uses the transition-aware finish on API 21 and above, plain finish below.
        val customView = layoutInflater.inflate(R.layout.drug_toolbar_search_style, null, false)
        customView.findViewById<ImageView>(R.id.iv_back)!!.run {
            setOnClickListener {
                AnalyticsUtils.trackEvent(mContext, "infection_search", "open_infection_search_cancel")
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition()
                }else {
                    finish();
                }
            }
        }
        mSearchView = customView.findViewById<DrugsSearchView>(R.id.search)!!
        mSearchView.setHint(hint)
        mSearchView.setSearchListener(object : DrugsSearchView.OnSearchListener {
            override fun onSearch(keyword: String?, isSearchEmpty: Boolean) {
                // Whitespace-only input clears the list without a request; non-blank input is
                // passed on untrimmed.
                if (keyword!!.trim().isNotEmpty()) {
                    searchKeyword(keyword!!)
                } else {
                    adapter.setNewData(ArrayList<Infection> ())
                }
            }

        })
        initToolbar(findViewById<View>(R.id.toolbar) as Toolbar, customView)
    }

    /**
     * Null until onCreate wraps the result list; every state change goes through it.
     */
    private var stateHelper: StatusController? = null

    private fun showLoading() {
        stateHelper?.showLoading()
    }

    private fun hideLoading() {
        stateHelper?.showContent()
    }

    private fun showEmpty() {
        stateHelper?.showNoSearchResult()
    }

    private var keyword: String = ""
    /**
     * The keyword is stored before the request so both callbacks can ignore a reply for an older
     * query. Example: typing "a" and then "ab" sends two requests; if the "a" reply arrives last
     * it is dropped, because the field now holds "ab". setKeyword from a drill-down also changes
     * the field, so a pending search reply is discarded after a row is tapped.
     */
    private fun searchKeyword(keyword: String) {
        showLoading()
        this.keyword = keyword
        DrugService.getInstance().subscribeInfectionGroup(keyword, object : ResultCallback<InfectionGroupCompleted?>() {
            override fun onError(e: Throwable) {
                if (keyword != this@InfectionSearchActivity.keyword) return
                StatusController.handleError(stateHelper, e)
            }

            override fun onSuccess(result: InfectionGroupCompleted?) {
                if (keyword != this@InfectionSearchActivity.keyword) return
                showGroupResult(result!!)
            }
        })
    }

    /**
     * Appends the pathogen rows to the result's own ordinary list, so ordinary rows come first and
     * same-type rows stay adjacent, which lets convert print one header per run. An empty merge
     * shows the no-result view and skips page tracking; otherwise only id, name and type are
     * copied into new Infection rows.
     */
    private fun showGroupResult(result: InfectionGroupCompleted) {
        val pathogen = result.pathogen
        val ordinary = result.ordinary
        ordinary.addAll(pathogen)

        if (ordinary.isEmpty()) {
            showEmpty()
        } else {
            val transForData = ArrayList<Infection>()
            for (data in ordinary) {
                val iModel = Infection()
                iModel.id = data.id
                iModel.name = data.name
                iModel.type = data.type
                transForData.add(iModel)
            }
            adapter.setNewData(transForData)
            hideLoading()
            AnalyticsUtils.trackPage(mContext, "infection_search")
        }
    }

    /**
     * Unlike searchKeyword, these callbacks do not compare keywords, so whichever reply arrives is
     * shown. The tapped name is written into the search box through setKeyword.
     */
    private fun loadPathogens(infection: Infection) {
        showLoading()
        val keyword = infection.name
        setKeyword(keyword)
        DrugService.getInstance().subscribePathogenSelect(infection.id.toString(), "1", "40", object : ResultCallback<DataList<PathogenSelect>?>() {
            override fun onError(e: Throwable) {
                StatusController.handleError(stateHelper, e)
            }

            override fun onSuccess(result: DataList<PathogenSelect>?) {
                // A null result or null list runs no branch, so the loading view stays up; only a
                // present but empty list shows the no-result view.
                if (result != null && result.result != null) {
                    if (result.result!!.isEmpty()) {
                        showEmpty()
                    } else {
                        //展示病原体疾病列表
                        val infections = ArrayList<Infection>()
                        for (pathogenSelect in result.result!!) {
                            val child = Infection()
                            child.id = pathogenSelect.id
                            child.name = pathogenSelect.showName
                            // Tagging with pathogenListType makes a tap open the pathogen detail
                            // and gives the section the fixed pathogen-disease header.
                            child.type = pathogenListType
                            infections.add(child)
                        }
                        adapter.setNewData(infections)
                        hideLoading()
                        AnalyticsUtils.trackPage(mContext, "infection_pathogen_disease_list")
                    }
                }
            }
        })
    }

    /**
     * The row's own type is forwarded to the service; from the click handler this is always
     * diseaseType. innId falls back to an empty string when absent, which happens for disease rows
     * that come straight from the grouped search rather than from loadDrugs.
     */
    private fun loadSpecialDiseases(infection: Infection) {
        showLoading()
        val keyword = infection.name
        setKeyword(keyword)
        val innId: String
        if (TextUtils.isEmpty(infection.innId)) innId = "" else
            innId = infection.innId!!
        DrugService.getInstance().subscribeInfectionSelect(infection.type, infection.id.toString(), innId, "1", "40",
                object : ResultCallback<DataList<InfectionSelect>?>() {
                    override fun onSuccess(result: DataList<InfectionSelect>?) {
                        // An empty list is not sent to showEmpty here: the adapter gets zero rows
                        // and the content view is shown.
                        if (result != null && result.result != null) {
                            val children = ArrayList<Infection>()
                            for (infectionSelect in result.result!!) {
                                val child = Infection()
                                child.id = infectionSelect.id
                                val anatomyDisplay = infectionSelect.anatomyDisplay
                                // Uses the anatomy text when it is present and non-empty,
                                // otherwise the disease name. Example: anatomyDisplay "" and
                                // disease "X" gives the label "X".
                                child.name = if (anatomyDisplay == null || anatomyDisplay.isEmpty()) infectionSelect.disease else infectionSelect.anatomyDisplay
                                child.type = diseaseListType
                                children.add(child)
                            }
                            adapter.setNewData(children)
                            hideLoading()
                            AnalyticsUtils.trackPage(mContext, "infection_search_disease_special_list")
                        }
                    }

                    override fun onError(e: Throwable) {
                        StatusController.handleError(stateHelper, e)
                    }

                })
    }

    /**
     * Updates the field used for highlighting, the disease-list header, the analytics query and
     * stale-reply filtering, and writes it into the search box through the quiet setter.
     */
    private fun setKeyword(keyword: String) {
        this.keyword = keyword
        mSearchView.setTextQuietly(this.keyword)
    }

    /**
     * The clicked row's id is sent as innId and copied onto every returned drug row. Those rows
     * keep the server's type, so if one comes back typed "disease", tapping it calls
     * loadSpecialDiseases with this innId.
     */
    private fun loadDrugs(infection: Infection) {
        showLoading()
        val keyword = infection.name
        setKeyword(keyword)
        val innId = infection.id.toString()
        DrugService.getInstance().subscribeInfectionList(innId, "1", "40", object : ResultCallback<DataList<InfectionCompleted>?>() {
            override fun onError(e: Throwable) {
                StatusController.handleError(stateHelper, e)
            }

            override fun onSuccess(result: DataList<InfectionCompleted>?) {
                if (result != null && result.result != null) {
                    //展示药品
                    val children = ArrayList<Infection>()
                    for (infection in result.result!!) {
                        val child = Infection()
                        child.id = infection.id
                        child.name = infection.name
                        child.type = infection.type
                        child.innId = innId
                        children.add(child)
                    }
                    adapter.setNewData(children)
                    hideLoading()
                    AnalyticsUtils.trackPage(mContext, "infection_search_drug_result")
                }
            }

        })
    }

    /**
     * A single listener serves both whole-row taps and the tv_text child taps registered in
     * convert, so both behave the same. Inn, disease and pathogen rows load a deeper list and log
     * SearchType 0, 1 and 2; the two list types open pro-gated detail screens; any other type does
     * nothing.
     */
    private fun createAdapter(): CompleteAdapter {
        val infections = ArrayList<Infection>()
        val result = CompleteAdapter(infections)
        val itemClick = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val info = adapter!!.getItem(position) as Infection
                if(info!= null) {
                    //收集页面参数
                    val eventProperties = LinkedHashMap<String,Any>()
                    // The query is captured before the load methods overwrite keyword, so the
                    // event records the search that led to this tap.
                    eventProperties.put("query", keyword)
                    val type = info.type



                    when(type) {
                        innType -> {
                            eventProperties.put("SearchType", "0")
                            AnalyticsUtils.trackPageName(mContext, "infection_search")
                            //ids：点击项的ID   extra：当前页面的搜索关键词query,搜索类型SearchType
                            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, "infection_search", "click_infection_query_complete", info.id.toString(), info.name,  eventProperties)
                            //点击合并的通用名，加载药品
                            loadDrugs(info)
                        }
                        diseaseType -> {
                            AnalyticsUtils.trackPageName(mContext, "infection_search_drug_result")
                            eventProperties["SearchType"] = "1"
                            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, "infection_search_drug_result", "click_infection_disease", info!!.id.toString(), info!!.name,  eventProperties)
                            //点击了特殊治疗情况
                            loadSpecialDiseases(info)
                        }
                        pathogenType -> {
                            eventProperties["SearchType"] = "2"
                            AnalyticsUtils.trackPageName(mContext, "infection_search")
                            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, "infection_search", "click_infection_query_complete", info.id.toString(), info.name,  eventProperties)
                            //点击了病原体
                            loadPathogens(info)
                        }
                        diseaseListType -> {
                            AnalyticsUtils.trackPageName(mContext, "infection_search_disease_special_list")
                            AnalyticsUtils.trackEventWithIds(mContext, "infection_search_disease_special_list", "click_infection_disease_special_item", info.id.toString(), info.name)

                            //点击特殊治疗药物后 跳转到详情页
                            openInfectionDrugDetail(info!!)
                        }
                        pathogenListType ->{
                            //展示的是病原体所引发的疾病：点击了这个的情况
                            // 跳转到病原体详情
                            AnalyticsUtils.trackPageName(mContext, "infection_pathogen_disease_list")
                            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, "infection_pathogen_disease_list", "click_infection_pathogen_disease", info.id.toString(), info.name, eventProperties)
                            openPathogenDetail(info!!)
                        }
                    }

                }
            }

        }
        result.setOnItemClickListener(itemClick)
        // Forwards child clicks to the same handler so tapping the highlighted text is not
        // swallowed by that child view.
        result.setOnItemChildClickListener { a, v, p -> itemClick.onItemClick(a, v, p) }
        return result
    }

    /**
     * 打开病原体的详情
     */
    private fun openPathogenDetail(infection: Infection) {
        // Pro users open the detail at once. Others get a click_goto_pro event and the pay screen
        // with entrance "6"; a successful result only updates isPro and redraws the rows, so the
        // user must tap again to open the detail.
        if(isPro) {
            PathogenDetailActivity.start(this, infection.id.toString(), infection.name)
        }else {
            val eventProperties = HashMap<String,Any>()
            eventProperties.put("entrance", "6")
            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", eventProperties)
            Navigator.openProPay(this, "6", object : ProPayService.ProPayCallback {
                override fun onResult(isPro: Boolean) {
                    this@InfectionSearchActivity.isPro = isPro
                    if (this@InfectionSearchActivity.isPro) {
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    /**
     * Same gate as openPathogenDetail but leads to the drug detail screen; both pass the row id as
     * a string together with its name.
     */
    private fun openInfectionDrugDetail(infection: Infection) {
        if(isPro) {
            InfectionDrugDetailActivity.start(this, infection.id.toString(), infection.name)
        }else {
            val eventProperties = HashMap<String,Any>()
            eventProperties.put("entrance", "6")
            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", eventProperties)
            Navigator.openProPay(this, "6", object : ProPayService.ProPayCallback {
                override fun onResult(isPro: Boolean) {
                    this@InfectionSearchActivity.isPro = isPro
                    if (this@InfectionSearchActivity.isPro) {
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    /**
     * Header label for a row type. The disease-list label is prefixed with the current keyword,
     * which by then is the tapped disease name, and any unknown type falls back to the same label
     * as diseaseType.
     */
    private fun getTitle(type: String): String {
        if (type == innType) {
            return "抗菌药物"
        } else if (type == diseaseType) {
            return "疾病初始化治疗"
        } else if (type == pathogenType) {
            return "病原体"
        } else if(type == diseaseListType) {
            return keyword + "-特殊治疗情况"
        }else if(type == pathogenListType) {
            return "病原体引发的疾病"
        }
        return "疾病初始化治疗"
    }


    // - - - - - - - 内部适配器类 - - - - - - - - |

    inner class CompleteAdapter(infections: ArrayList<Infection>) : BaseQuickAdapter<Infection, BaseViewHolder>(R.layout.item_infection_search, infections) {
        /**
         * A header is shown only when a row's type differs from the row above it. Example: types
         * [inn, inn, disease] give headers at positions 0 and 2, while position 1 hides its label,
         * shows the divider and hides the spacer. The spacer appears only at the start of a
         * pathogen section.
         */
        override fun convert(helper: BaseViewHolder, item: Infection) {
            val position = helper.layoutPosition

            /**
             * 与上一项类型相同时隐藏标题 显示分割线
             */
            if (position != 0 && data.get(position).type == data.get(position - 1).type) {
                helper.setGone(R.id.tv_label, false)
                helper.setGone(R.id.divider, true)
                helper.setGone(R.id.space, false)
            } else {
                helper.setGone(R.id.tv_label, true)
                helper.setText(R.id.tv_label, getTitle(item.type))
                helper.setGone(R.id.space, data.get(position).type == pathogenType)

            }

            //当搜索结果的展示类型为疾病列表或者病原体列表时 显示按钮
            if (item.type == diseaseListType || item.type == pathogenListType) {
                helper.setGone(R.id.iv_icon, true)
                helper.setImageResource(R.id.iv_icon, if (isPro) R.drawable.arrow_into else R.drawable.lock_icon)
            } else {
                helper.setGone(R.id.iv_icon, false)
            }

            //高亮显示搜索关键词
            val text = TextHelper.hightLightText(item.name, keyword, "#999999")
            helper.setText(R.id.tv_text, text)
            // Registers tv_text for child clicks, which the adapter's child listener routes to the
            // row click handler.
            helper.addOnClickListener(R.id.tv_text) //添加子view
        }
    }
}
