/*
 * Shows one flat list of drug search results and extends it page by page. newInstance packs the
 * items and two flags into arguments, and onViewCreated reads the flags and hands the inherited
 * data to bindList. bindList either appends to the existing NetStateAdapter or builds a new one,
 * with a click handler and, for a large first batch, a load-more callback that asks the host's
 * presenter for the next page. Later pages arrive through appendDrugs. After every batch,
 * checkLoadMore ends or completes the load-more state based on that batch's size. Every step goes
 * through listener, the SearchListView host.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.NetStateAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多个药品列表
 */

public class SearchDrugListFragment extends BaseSearchFragment<SearchItemEntity> {

    /**
     * Created only on bindList's fresh-list path and null until then; checkLoadMore returns early
     * and appendDrugs skips adding while it is null.
     */
    private NetStateAdapter adapter;
    /**
     * The "needNet" and "more" keys must match the reads in onViewCreated, which fall back to
     * false when a key is absent.
     */
    public static SearchDrugListFragment newInstance(ArrayList<SearchItemEntity> items, boolean needConnect, boolean isMore) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("DATA_", items);
        args.putBoolean("needNet", needConnect);
        args.putBoolean("more", isMore);
        SearchDrugListFragment fragment = new SearchDrugListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments or no inherited data, nothing is bound and adapter stays null.
        if (getArguments() == null || data == null) {
            return;
        }
        boolean needNet = getArguments().getBoolean("needNet", false);
        boolean isMore = getArguments().getBoolean("more", false);
        bindList(data, needNet, isMore);
    }

    private void bindList(final ArrayList<SearchItemEntity> items,
                          final boolean needNet, boolean more) {
        // Without a host nothing is bound, not even the load-more state, so adapter keeps its
        // previous value.
        if (listener == null) {
            return;
        }
        // If more is true but no adapter exists yet, control falls through and builds a fresh list
        // from these items.
        if (more && adapter != null) {
            adapter.addData(items);
        } else {
            // Page naming and page tracking happen only when a fresh list is built, not on
            // appends.
            listener.setPageName("home_search_drugList");
            listener.trackPage("home_search_drugList");
            adapter = new NetStateAdapter(items, needNet);
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int
                        position) {
                    if (listener == null) {
                        return;
                    }
                    // Looks up the clicked entity by position in the items list captured when this
                    // adapter was built.
                    SearchItemEntity item = items.get(position);
                    HashMap<String, Object> params = listener.getTrackParams();
                    params.put("online", needNet ? "1" : "0");
                    AnalyticsUtils.trackEventWithIdsAndExtra(context,
                            "home_search_drugList",
                            "click_home_search_drug_list", item.drugId, "",
                            params);
                    // Offline lists always open the detail; online lists open it only for locally
                    // present items. For example, needNet true and localExist() false shows the
                    // download dialog instead.
                    if (!needNet || item.localExist()) {
                        // An empty drugId skips navigation silently; a non-numeric id would make
                        // Long.valueOf throw NumberFormatException.
                        if (!TextUtils.isEmpty(item.drugId)) {
                            listener.openIntent(
                                    DrugDetailActivity.createIntent(context,
                                            Long.valueOf(item.drugId), item
                                                    .displayName.toString(),
                                            item.detailState));
                        }
                    } else {
                        listener.showDownloadDialog();
                    }
                }
            });
            list.setAdapter(adapter);
            // Only a first batch of 20 or more registers the load-more callback. A smaller batch
            // never gets one.
            if (items.size() >= 20) {
                adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                    @Override
                    public void onLoadMoreRequested() {
                        if (listener == null) {
                            return;
                        }
                        listener.getPresenter().loadMore();
                    }
                }, list);
                // Lets the library turn load-more off again when the first page does not fill the
                // list.
                adapter.disableLoadMoreIfNotFullPage(list);
            }
            listener.showResults();
        }
        // Runs on both the append and fresh paths, so each batch updates the load-more state.
        checkLoadMore(items);
    }

    /**
     * Decides from the size of the batch just received, not the total. For example, a first batch
     * of 20 completes, and a following batch of 7 ends loading after the delay.
     */
    private void checkLoadMore(final ArrayList<SearchItemEntity> items) {
        if (adapter == null) {
            return;
        }
        // Below 20 items, adapter.loadMoreEnd() runs 500 ms later on the list's handler. Otherwise
        // adapter.loadMoreComplete() runs at once.
        if (items.size() < 20) {
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads the adapter field when the delay expires, so it acts on whatever
                    // adapter is current then.
                    adapter.loadMoreEnd();
                }
            }, 500);
        } else {
            adapter.loadMoreComplete();
        }
    }

    /**
     * Takes the next page for the presenter's loadMore; when adapter is null, the batch is dropped
     * and checkLoadMore returns early.
     */
    public void appendDrugs(ArrayList<SearchItemEntity> result) {
        if (adapter != null) {
            adapter.addData(result);
        }
        checkLoadMore(result);
    }
}
