/*
 * Runs a search screen for medical calculators: until a query is typed it shows stored calculation
 * history, and once one is typed it asks DataRepository for matches limited to the "available" ids
 * from the launching intent. Both lists share one RecyclerView, and the code swaps adapters
 * between them, while StatusController wraps that view to switch between loading, content, empty
 * and error states. Tapping a history entry or a result opens either the native calculator screen
 * or the web detail page, then records the formula in history. The activity must be launched
 * through Launcher.start so that the id array is present.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.data.DataRepository
import cn.sylatec.medicinehelper.common.model.HistoryItem
import cn.sylatec.medicinehelper.common.model.MedicalCalculate
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView
import cn.sylatec.medicinehelper.drug.R
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaList
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_calculate_search.*

class CalculateSearchActivity : BaseSwipeBackActivity() {

    private var searchView: DrugsSearchView? = null
    // While true, performSearch drops new queries instead of queuing them; both callbacks clear
    // it.
    private var searching: Boolean = false
    private var statusHelper: StatusController? = null
    // The query last sent to the repository, reported with analytics when a result is tapped.
    private var currentQuery: String = ""

    // Replaced on each loadHistory call; historyAdapter captures whichever list is here when it is
    // first created.
    private var historyItems = ArrayList<HistoryItem>()
    // searchAdapter starts on this instance; onSuccess swaps in the returned list and hands the
    // same instance to setNewData, so click positions index the list the adapter draws.
    private var searchResults = ArrayList<MedicalCalculate>()
    private var available: IntArray = IntArray(0)

    // Filled on first use by isInCalculateList; if the loader returns nothing, it is loaded again
    // on every check.
    private var calculateList: List<FormulaList.Formula> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculate_search)
        pageName = "calculation_search"

        // Throws if the intent lacks the extra, which Launcher.start always adds.
        available = intent.getIntArrayExtra("available")!!

        setupToolbar()
        setupResultList()

        // Must be set before loadHistory, whose showResults call goes through this controller.
        statusHelper = StatusController.wrap(rl_result)
        loadHistory()
    }

    private fun setupResultList() {
        rl_result.layoutManager = LinearLayoutManager(this)
        // Any change in scroll state hides the keyboard, even a scroll that has just stopped.
        rl_result.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard()
            }
        })
    }

    private fun setupToolbar() {
        val toolbarView = layoutInflater.inflate(R.layout.toolbar_search_style, null, false)
        toolbarView.findViewById<ImageView>(R.id.iv_back)!!.setOnClickListener {
            finish()
        }

        searchView = toolbarView.findViewById<DrugsSearchView>(R.id.search)
        searchView?.setHint("肌酐清除率")
        searchView?.setSearchListener(object : DrugsSearchView.OnSearchListener {
            override fun onSearch(query: String, isButtonClicked: Boolean) {
                // Blank or whitespace-only input clears the results and falls back to history;
                // with no stored history the emptied search list stays attached.
                if (query.trim().isNotEmpty()) {
                    performSearch(query)
                } else {
                    searchResults.clear()
                    searchAdapter.notifyDataSetChanged()
                    loadHistory()
                }
            }
        })

        initToolbar(findViewById<View>(R.id.toolbar) as Toolbar, toolbarView)
    }

    private fun loadHistory() {
        historyItems = HistoryItem.getHistoryMap(mContext, HistoryItem.TYPE_CALCULATE, 10)
        if (historyItems.isNotEmpty()) {
            rl_result.adapter = historyAdapter

            historyAdapter.updateHistory(this, historyItems)
            showResults()
        }
    }

    private fun performSearch(query: String) {
        // A second search while one is pending is ignored, not queued.
        if (searching) return
        showLoading()
        searching = true
        currentQuery = query

        // The adapter is switched before the request returns, so the loading state covers the
        // search list.
        rl_result.adapter = searchAdapter
        DataRepository.getInstance()
                .loadCalculators(query, available, object : ResultCallback<ArrayList<MedicalCalculate>>() {
                    override fun onSuccess(results: ArrayList<MedicalCalculate>?) {
                        if (results != null) {
                            searchResults = results
                            if (searchResults.isEmpty()) {
                                showEmptyState()
                            } else {
                                // Passing the same instance keeps the adapter and searchResults in
                                // sync for the click handler.
                                searchAdapter.setNewData(searchResults)
                                showResults()
                            }
                        }
                        searching = false
                    }

                    override fun onError(throwable: Throwable?) {
                        // Clearing the flag before error handling lets the user retry at once.
                        searching = false
                        StatusController.handleError(statusHelper, throwable)
                    }
                })
    }

    private fun showLoading() {
        statusHelper?.showLoading()
    }

    private fun showResults() {
        statusHelper?.showContent()
        // Showing content also dismisses the keyboard, for history and for results alike.
        hideSoftKeyboard()
    }

    private fun showEmptyState() {
        statusHelper?.showNoSearchResult()
    }

    // Built lazily on the first loadHistory that finds entries; later loads refresh it through
    // updateHistory.
    private val historyAdapter by lazy {
        HistoryAdapter(this, historyItems).apply {
            setListener(object : HistoryAdapter.HistoryItemListener {

                override fun onItemClick(item: HistoryItem?) {
                    item?.run {
                        // Reopening from history goes through openCalculate, which adds the entry
                        // to history again.
                        openCalculate(id, name)

                        AnalyticsUtils.trackEventWithIds(mContext, "calculation_search_history",
                                "click_home_search_history", "", name)
                    }
                }

                override fun onItemDelete(item: HistoryItem?) {
                    item?.let {
                        // Removes the stored entry only; the adapter's own list is not touched
                        // here.
                        HistoryItem.removeHistory(this@CalculateSearchActivity, it.id,
                                HistoryItem.TYPE_CALCULATE)

                        AnalyticsUtils.trackEventWithIds(mContext, "calculation_search_history",
                                "click_home_search_history_list_delete", "", it.name)
                    }
                }

                // The analytics event fires as soon as the dialog opens, whichever button the user
                // then picks.
                override fun onClearAll() {
                    AlertDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage("您确定清除搜索记录吗？")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("确定") { _, _ ->
                                this@apply.clearHistory()
                                // Confirming clears both the adapter's list and the stored history
                                // of this type.
                                HistoryItem.clearHistory(mContext, HistoryItem.TYPE_CALCULATE)
                            }
                            .setNegativeButton("取消", CancelClickListener)
                            .show()
                    AnalyticsUtils.trackEvent(mContext, "calculation_search_history",
                            "click_home_search_delete_whole_search_history")
                }
            })
        }
    }

    private val searchAdapter by lazy {
        object : BaseQuickAdapter<MedicalCalculate, BaseViewHolder>(R.layout.item_calculate_search, searchResults) {
            override fun convert(helper: BaseViewHolder, item: MedicalCalculate) {
                with(item) {
                    helper.setText(R.id.tv_text, cnName)
                    // A null or empty remark hides the remark view; setGone with false hides it
                    // and with true shows it.
                    if (formularemark.isNullOrEmpty()) {
                        helper.setGone(R.id.tv_remark, false)
                    } else {
                        helper.setGone(R.id.tv_remark, true)
                        helper.setText(R.id.tv_remark, formularemark)
                    }
                }
            }
        }.apply {
            setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                    // The position maps straight into searchResults because setNewData was given
                    // this very list.
                    val calculate = searchResults[position]
                    openCalculate(calculate.id, calculate.cnName)

                    val data = HashMap<String, Any>()
                    // Marks whether the device was online when the result was tapped, as "1" or
                    // "0".
                    data["online"] = if (NetworkUtils.isNetworkAvailable(this@CalculateSearchActivity)) "1" else "0"
                    data["query"] = currentQuery
                    AnalyticsUtils.trackEventWithExtra(mContext, "calculation_list", "calculation_search", data)
                }
            })
        }
    }

    // Formulas listed in the local plist open natively, all others in the web page.
    private fun openCalculate(id: Long, title: String) {
        // The numeric id is compared as a string against the ids of the locally loaded formulas.
        if (isInCalculateList(id.toString())) {
            startActivity(CalculateActivity.newIntent(this, id.toString()))
        } else {
            CalculateWebActivity.startDetail(this, id.toString(), title, "#/detail/$id")
        }
        // Runs after either launch path, so native and web calculators both enter history.
        HistoryItem.add2History(this, id, title, HistoryItem.TYPE_CALCULATE)
    }


    private fun isInCalculateList(id: String): Boolean {
        if (calculateList.isEmpty()) {
            // Example: if the loader returns an empty list, the next call repeats the load.
            calculateList = FormulaLoader.getFormulas(mContext)
        }
        var contain = false
        // Scans the whole list without stopping early; any single match makes the result true.
        for (item in calculateList) {
            if (item.id == id) {
                contain = true
            }
        }
        return contain
    }

    companion object Launcher {
        @JvmStatic
        fun start(activity: Activity?, available: IntArray) {
            val starter = Intent(activity, CalculateSearchActivity::class.java)
            // Stored under the same key that onCreate reads with a non-null assertion.
            starter.putExtra("available", available)
            activity?.startActivity(starter)
        }

        /**
         * Used as the dialog's cancel action; it does nothing, and the dialog closes on its own
         * when the button is pressed.
         */
        private object CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, i: Int) = Unit
        }

    }

}
