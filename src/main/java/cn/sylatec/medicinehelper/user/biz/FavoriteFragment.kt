/*
 * Lists the user's favorites of types 9 and 10 in one RecyclerView: both lists are fetched from
 * DrugService, merged by FavoriteMerger and shown inside a StatusController with loading, empty,
 * no-network and content states. The proUser flag decides both the icon on each row and what a tap
 * does, either opening a detail page or starting the pro payment flow. That flag is refreshed in
 * onResume and by the payment callback. While the fragment is started, it listens on EventBus for
 * FavoriteChangeEvent and drops matching rows. When it stops, it asks FavoriteManager to sync both
 * types and then unregisters.
 */
package cn.sylatec.medicinehelper.user.biz

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager
import cn.sylatec.medicinehelper.common.model.FavoriteItem
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer
import cn.sylatec.medicinehelper.common.network.callback.NextConsumer
import cn.sylatec.medicinehelper.common.service.ProPayService
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.user.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FavoriteFragment : BaseFragment() {

    /**
     * Cached pro status that every row is bound from, so each change must be followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private var proUser: Boolean = false
    /**
     * Null until setupAdapter runs in onViewCreated; every use goes through ?., so calls made
     * before then do nothing.
     */
    private var adapter: BaseQuickAdapter<FavoriteItem, BaseViewHolder>? = null
    private var statusLayout: StatusController? = null
    /**
     * Only the first list handed to the adapter; setNewData in setupAdapter and loadFavorites
     * swaps in other lists, so this list does not track the rows shown.
     */
    private val favoriteItems = mutableListOf<FavoriteItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The status is read before the view exists, so the first bind already uses it.
        proUser = CommonApplication.userStore.isProValid
        return inflater.inflate(R.layout.fragment_download_favorite_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        // The provider makes the no-network view retry: onNetworkRefresh shows the loading state
        // and calls loadFavorites again.
        statusLayout = StatusController.wrap(view.findViewById(R.id.rv_favor_stuff), true, object : StatusProvider() {
            override fun onNetworkRefresh(noNetworkView: View) {
                super.onNetworkRefresh(noNetworkView)
                statusLayout?.showLoading()
                loadFavorites()
            }

            override fun isRefreshable(): Boolean {
                return true
            }

            override fun getEmptyText(): String {
                return "空空如也，快去收藏吧"
            }
        })
        // The first load must come after statusLayout is set, because both result handlers call
        // into it.
        loadFavorites()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means events arrive only while the fragment
        // is started.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Catches a pro status change made elsewhere while the fragment was not resumed, then
        // redraws all rows so their icons switch between the arrow and the lock.
        if (proUser != CommonApplication.userStore.isProValid) {
            proUser = CommonApplication.userStore.isProValid
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onStop() {
        super.onStop()
        // Both favorite types are synced every time the fragment stops, before it unregisters from
        // EventBus.
        FavoriteManager.syncFavorites(mContext, 9, false)
        FavoriteManager.syncFavorites(mContext, 10, false)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    @Suppress("UNUSED")
    fun onEvent(event: FavoriteChangeEvent) {
        // Events for any other type are ignored.
        if (event.type == 9 || event.type == 10) {
            removeFavoriteItem(event.type, event.id)
        }
    }

    // Removes the first item of the given type whose body matches the given id from the list.
    private fun removeFavoriteItem(type: Int, id: String) {
        // Matching compares body with the event id, and when nothing matches nothing changes.
        // Returning right after remove stops the loop from reading indices that have shifted.
        adapter?.data?.let {
            for (i in it.indices) {
                if (it[i].type == type && it[i].body == id) {
                    adapter?.remove(i)
                    return
                }
            }
        }
    }

    private fun loadFavorites() {
        // The type is passed as a string, "9" or "10". zip waits for both requests, so a failure
        // in either one goes to the error consumer and neither list is shown.
        val infectionFavorites = DrugService.getInstance().fetchFavorites(9.toString())
        val pathogenFavorites = DrugService.getInstance().fetchFavorites(10.toString())
        addDisposable(
                Observable.zip(infectionFavorites, pathogenFavorites, FavoriteMerger)
                        .subscribe(object : NextConsumer<ArrayList<FavoriteItem>>() {
                            override fun accept(favoriteItems: ArrayList<FavoriteItem>?) {
                                super.accept(favoriteItems)
                                // A null result leaves the status views as they are.
                                if (favoriteItems != null) {
                                    if (favoriteItems.isEmpty()) {
                                        showEmptyView()
                                    } else {
                                        adapter?.setNewData(favoriteItems)
                                        showContent()
                                    }
                                }
                            }
                        }, object : ErrorConsumer<Throwable>() {
                    override fun accept(t: Throwable?) {
                        super.accept(t)
                        // A network error shows the retryable no-network view, and any other error
                        // is shown as the empty state.
                        if (NetworkUtils.isNetworkException(t)) {
                            statusLayout?.showNoNetwork()
                        } else {
                            showEmptyView()
                        }
                    }
                }))
    }

    private fun setupAdapter() {
        // convert sets the title and picks the arrow icon for pro users or the lock icon for
        // everyone else.
        adapter = object : BaseQuickAdapter<FavoriteItem, BaseViewHolder>(R.layout.layout_fav_drug_item, favoriteItems) {
            override fun convert(helper: BaseViewHolder?, item: FavoriteItem?) {
                helper?.setText(R.id.tv_title, item?.title)
                if (proUser) {
                    helper?.setImageResource(R.id.iv_into, R.drawable.arrow_into)
                } else {
                    helper?.setImageResource(R.id.iv_into, R.drawable.lock_icon)
                }
            }
        }
        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val item = adapter.getItem(position) as FavoriteItem
                if (proUser) {
                    // Type 9 opens the infection detail and any other type opens the pathogen
                    // detail, both keyed by item.body and titled with item.title.
                    if (item.type == 9) {
                        Navigator.openInfectionDetail(item.body, item.title)
                    } else {
                        Navigator.openPathogenDetail(item.body, item.title)
                    }
                } else {
                    // analytics
                    val extra = HashMap<String, Any>()
                    // The same "6" entrance value goes into the analytics extra and to openProPay.
                    extra.put("entrance", "6")
                    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", extra)
                    Navigator.openProPay(activity, "6", object : ProPayService.ProPayCallback {
                        override fun onResult(isProValid: Boolean) {
                            // Stores the returned status, but redraws only when the user became
                            // pro; a false result leaves the rows as they are.
                            proUser = isProValid
                            if (proUser) {
                                this@FavoriteFragment.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }
            }
        })

        adapter?.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int): Boolean {
                val item = adapter.getItem(position) as FavoriteItem
                val builder = AlertDialog.Builder(mContext)
                builder.setTitle(getString(R.string.delete)).setMessage(getString(R.string.whether_delete_favorite))
                // On confirm, the removal is requested through FavoriteManager and the row is
                // removed at the position captured when the long press happened.
                builder.setPositiveButton(getString(R.string.confirm)) { _, _ ->
                    FavoriteManager.removeFavorite(mContext, item.type, item.body)
                    adapter.remove(position)
                }
                builder.setNegativeButton(getString(R.string.cancel), CancelDialogListener)
                builder.show()

                // Returning true consumes the long press, so no regular click is delivered for it.
                return true
            }
        })

        val rv = view!!.findViewById<RecyclerView>(R.id.rv_favor_stuff)!!
        rv.layoutManager = LinearLayoutManager(mContext)
        // The adapter starts with an empty list before any data arrives.
        adapter?.setNewData(mutableListOf())
        view!!.findViewById<RecyclerView>(R.id.rv_favor_stuff)!!.adapter = adapter
    }

    /**
     * Listener for the cancel button; it does nothing, so the dialog only closes.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    private fun showEmptyView() {
        statusLayout?.showEmpty()
    }

    private fun showContent() {
        statusLayout?.showContent()
    }

    // Tags both lists with their favorite type and joins them into one list.
    private object FavoriteMerger : BiFunction<List<FavoriteItem>, List<FavoriteItem>, ArrayList<FavoriteItem>> {
        /**
         * Sets type in place on the fetched objects, 9 on each infection item and 10 on each
         * pathogen item, then returns infection items first. For example, lists of 2 and 3 items
         * give 5 items, with indices 0 to 1 typed 9 and 2 to 4 typed 10.
         */
        override fun apply(infectionDatas: List<FavoriteItem>, pathogenDatas: List<FavoriteItem>): ArrayList<FavoriteItem> {
            val merged = ArrayList<FavoriteItem>()

            for (data in infectionDatas) {
                data.type = 9
            }

            merged.addAll(infectionDatas)

            for (data in pathogenDatas) {
                data.type = 10
            }

            merged.addAll(pathogenDatas)

            return merged
        }
    }

    companion object FavoriteFragmentFactory {
        @JvmStatic
        fun newInstance(): FavoriteFragment {
            return FavoriteFragment()
        }
    }
}
