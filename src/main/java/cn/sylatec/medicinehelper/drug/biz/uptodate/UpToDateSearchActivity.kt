/*
 * Searches a remote content-search endpoint by keyword and shows paged results in one list,
 * falling back to up to 10 stored history entries when there is no keyword. onCreate builds the
 * toolbar search view and a StatusController around the list, then either loads history or puts
 * the "keyword" extra into the search view, and also requests user info. The same RecyclerView
 * swaps between the history adapter and the search adapter. The keyword field is shared state:
 * each search response is dropped unless its own term still equals it, and pageBean tracks the
 * page for load-more.
 */
package cn.sylatec.medicinehelper.drug.biz.uptodate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.model.CommonPageBean
import cn.sylatec.medicinehelper.common.model.CommonUtdResult
import cn.sylatec.medicinehelper.common.model.HistoryItem
import cn.sylatec.medicinehelper.common.model.UTDItem
import cn.sylatec.medicinehelper.common.model.UTDUserInfo
import cn.sylatec.medicinehelper.common.network.ApiUrls
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.SharedPrefsUtils
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView
import cn.sylatec.medicinehelper.drug.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UpToDateSearchActivity : BaseSwipeBackActivity() {

	private var searchView: DrugsSearchView? = null
	/**
	 * Wraps rl_result; its refresh hook re-runs the current keyword as a fresh search.
	 */
	private var resultHelper: StatusController? = null

	/**
	 * Latest search term; response callbacks compare against it to discard stale results.
	 */
	private var keyword: String = ""
	/**
	 * Holds the current page and total count; reset for a new search, advanced for load-more.
	 */
	private val pageBean = CommonPageBean()
	private var historyItems: ArrayList<HistoryItem> = ArrayList()
	private var utdItems: ArrayList<UTDItem> = ArrayList()

	/**
	 * Lazy so the adapters are built only after setContentView, since createSearchAdapter looks up
	 * rl_result to attach load-more.
	 */
	private val searchAdapter: BaseQuickAdapter<UTDItem, BaseViewHolder> by lazy { createSearchAdapter() }
	private val historyAdapter: HistoryAdapter by lazy { createHistoryAdapter() }


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_utd_search)

		pageName = "home_search_uptodate_list"

		setupRecyclerView()
		resultHelper = StatusController.wrap(findViewById(R.id.rl_result), false, object : StatusProvider() {
			override fun onNetworkRefresh(view: View?) {
				super.onNetworkRefresh(view)
				resultHelper?.showLoading()
				// isLoadMore is false, so a retry restarts from a reset page rather than
				// appending.
				searchContent(keyword, false)
			}

			override fun isRefreshable(): Boolean {
				return true
			}
		})

		keyword = readKeywordExtra()
		// setupRecyclerView must run first, because setupToolbar inside it assigns searchView.
		if (keyword.isEmpty()) {
			loadHistory()
		} else {
			searchView?.setText(keyword)
		}

		loadUserInfo()
	}

	/**
	 * Stores the first returned user item under "utd_user_info"; a null or empty list stores
	 * nothing and errors are ignored.
	 */
	private fun loadUserInfo() {
		val params = mutableMapOf<String, String>()
		params["url"] = ApiUrls.getUtdUrl() + "v1/account/userInfo"
		params["username"] = CommonApplication.ssoUserId
		ProDrugApi.getInstance().fetchUtdUserInfo(ApiUrls.getUtdUrl() + "v1/account/userInfo", CommonApplication.ssoUserId, object : ResultCallback<CommonUtdResult<UTDUserInfo>>() {
			override fun onSuccess(result: CommonUtdResult<UTDUserInfo>?) {
				result?.results?.items?.let {
					it.firstOrNull()?.let {
						// userInfo
						SharedPrefsUtils.saveObject(this@UpToDateSearchActivity, "utd_user_info", it)
					}
				}
			}

			override fun onError(throwable: Throwable?) {

			}
		})
	}

	/**
	 * Returns an empty string when there is no intent, no "keyword" extra, or a null extra.
	 */
	private fun readKeywordExtra(): String {
		return intent?.let {
			if (it.hasExtra("keyword")) it.getStringExtra("keyword") ?: ""
			else ""
		} ?: ""
	}

	/**
	 * Reloads up to 10 TYPE_UTD entries on every call; when none exist, the adapter and status
	 * view are left unchanged.
	 */
	private fun loadHistory() {
		historyItems = HistoryItem.getHistoryMap(mContext, HistoryItem.TYPE_UTD, 10)
		if (historyItems.isNotEmpty()) {
			resultHelper?.showContent()
			findViewById<RecyclerView>(R.id.rl_result)!!.apply {
				adapter = historyAdapter
				historyAdapter.updateHistory(this@UpToDateSearchActivity, historyItems)
			}
		}
	}

	/**
	 * Any scroll-state change hides the soft keyboard.
	 */
	private fun setupRecyclerView() {
		setupToolbar()

		findViewById<RecyclerView>(R.id.rl_result)!!.layoutManager = LinearLayoutManager(this)
		findViewById<RecyclerView>(R.id.rl_result)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				hideSoftKeyboard()
			}
		})
	}

	//初始化toolbar并设置
	private fun setupToolbar() {
		val view = layoutInflater.inflate(R.layout.drug_toolbar_search_style, null, false)
		view.findViewById<ImageView>(R.id.iv_back)!!.setOnClickListener {
			val map = hashMapOf<String, Any>(
					"query" to keyword
			)
			AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_home_search_cancel", map)
			finish()
		}

		searchView = view.findViewById(R.id.search)
		searchView?.setHint("阿司匹林")
		searchView?.setSearchListener(object : DrugsSearchView.OnSearchListener {
			override fun onSearch(keyword: String?, isSearchBtnClicked: Boolean) {
				// Whitespace-only input counts as empty: results are cleared and the history list
				// is shown again.
				if (keyword != null && keyword.trim().isNotEmpty()) {
					searchContent(keyword, false)
				} else {
					utdItems.clear()
					searchAdapter.notifyDataSetChanged()
					loadHistory()
				}
			}
		})

		initToolbar(findViewById(R.id.toolbar), view)
	}


	private fun searchContent(keyWord: String, isLoadMore: Boolean) {
		val params = mutableMapOf<String, String>()

		this.keyword = keyWord
		// Load-more keeps the current adapter and status view and reads pageBean.nextPage before
		// pageBean.current is sent; a new search shows loading, attaches the search adapter and
		// resets the page.
		if (isLoadMore) {
			//加载更多
			pageBean.nextPage
		} else {
			showLoading()
			findViewById<RecyclerView>(R.id.rl_result)!!.adapter = searchAdapter
			pageBean.reset()
		}

		params["url"] = ApiUrls.getUtdUrl() + "v1/search/content-search"
		params["searchTerm"] = keyWord
		params["page"] = pageBean.current.toString()

		ProDrugApi.getInstance().fetchUtdItems(ApiUrls.getUtdUrl() + "v1/search/content-search", keyWord, pageBean.current.toString(), object : ResultCallback<CommonUtdResult<UTDItem>>() {
			override fun onError(throwable: Throwable?) {
				// Example: a response for "asp" that arrives after the user has typed "aspi" finds
				// keyword == "aspi" and is ignored.
				if (keyWord != keyword) return
				StatusController.handleError(resultHelper, throwable)
			}

			override fun onSuccess(result: CommonUtdResult<UTDItem>?) {
				if (keyWord != keyword) return
				// A null items list changes nothing; an empty first page shows the no-result
				// state, while an empty load-more page appends nothing.
				result?.results?.items?.let { list ->
					if (isLoadMore) {
						//加载更多
						searchAdapter.addData(list)
						searchAdapter.loadMoreComplete()
					} else {
						if (list.isEmpty()) {
							showEmptyState()
						} else {
							// Reassigning utdItems and passing the same list to setNewData keeps
							// the field and the adapter on one list, so utdItems[position] in the
							// click handler and addData on load-more both act on what is displayed.
							utdItems = list
							searchAdapter.setNewData(utdItems)
							searchAdapter.disableLoadMoreIfNotFullPage(findViewById(R.id.rl_result))
							stopLoading()
						}
					}
				}

				// The total is updated after every successful response and feeds
				// pageBean.isLastPage in the load-more listener.
				result?.results?.pageBean?.let {
					pageBean.setTotal(it.totalCount)
				}
			}
		})
	}

	private fun showLoading() {
		resultHelper?.showLoading()
	}

	private fun stopLoading() {
		resultHelper?.showContent()
		hideSoftKeyboard()
	}

	private fun showEmptyState() {
		resultHelper?.showNoSearchResult()
	}


	/**
	 * The adapter starts with the historyItems list that exists at first use.
	 */
	private fun createHistoryAdapter(): HistoryAdapter = HistoryAdapter(this, historyItems).apply {
		setListener(object : HistoryAdapter.HistoryItemListener {
			override fun onItemClick(item: HistoryItem?) {
				item?.let {
					UtdOutlineActivity.start(this@UpToDateSearchActivity, it.name, it.id.toString())
				}
			}

			// Removes the entry from stored history by id and TYPE_UTD.
			override fun onItemDelete(item: HistoryItem?) {
				item?.let {
					HistoryItem.removeHistory(this@UpToDateSearchActivity, it.id, HistoryItem.TYPE_UTD)
				}
			}

			override fun onClearAll() {
				// Only the positive button clears both the adapter and the stored TYPE_UTD
				// history.
				AlertDialog.Builder(mContext)
						.setTitle("提示")
						.setMessage("您确定清除搜索记录吗？")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("确定") { di, position ->
							historyAdapter.clearHistory()

							HistoryItem.clearHistory(mContext, HistoryItem.TYPE_UTD)
						}.setNegativeButton("取消", CancelClickListener).show()
			}
		})
	}

	private fun createSearchAdapter(): BaseQuickAdapter<UTDItem, BaseViewHolder> {
		return object : BaseQuickAdapter<UTDItem, BaseViewHolder>(R.layout.item_utd_search, utdItems) {
			override fun convert(helper: BaseViewHolder?, item: UTDItem?) {
				helper?.setText(R.id.tv_text, item?.title)
			}

		}.apply {
			// Indexes utdItems, so the field must stay the list the adapter displays. The click
			// opens the outline, records the item in history and logs the current query.
			setOnItemClickListener { _, _, position ->
				utdItems[position]?.let {
					UtdOutlineActivity.start(this@UpToDateSearchActivity, it.title, it.id)

					HistoryItem.add2History(this@UpToDateSearchActivity, it.id.toLong(), it.title, HistoryItem.TYPE_UTD)
					val map = hashMapOf<String, Any>(
							"query" to keyword
					)
					AnalyticsUtils.trackEventWithIdsAndExtra(this@UpToDateSearchActivity, pageName, "click_home_search_uptodate", "", it.title, map)
				}
			}

			// Stops load-more once pageBean reports the last page; otherwise fetches the next page
			// for the current keyword.
			setOnLoadMoreListener({
				if (pageBean.isLastPage) {
					this@UpToDateSearchActivity.searchAdapter.loadMoreEnd() // end load more
				} else {
					searchContent(keyword, true)
				}
			}, findViewById(R.id.rl_result))
		}
	}


	/**
	 * 跳转入口
	 */
	companion object {
		/**
		 * Opens without a keyword, so the screen starts on the history list.
		 */
		fun start(activity: Activity?) {
			activity?.startActivity(Intent(activity, UpToDateSearchActivity::class.java))
		}

		/**
		 * Passes the term as the "keyword" extra, which onCreate reads through readKeywordExtra.
		 */
		@JvmStatic
		fun startWithKeyword(activity: Activity?, keyWord: String) {
			val intent = Intent(activity, UpToDateSearchActivity::class.java)
			intent.putExtra("keyword", keyWord)
			activity?.startActivity(intent)
		}

		//点击取消按钮事件监听器
		private object CancelClickListener : DialogInterface.OnClickListener {
			/**
			 * Does nothing; the AlertDialog closes itself when a button is pressed.
			 */
			override fun onClick(di: DialogInterface, position: Int) {
			}
		}
	}
}
