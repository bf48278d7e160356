/*
 * Merges drug, drug-category and disease results into one list and handles their clicks and
 * paging. onViewCreated reads the three lists from arguments. It flattens them into allItems in
 * that order and records, per type key 1 to 3, whether fillItems cut the group short. It then
 * gives both to SearchResultAdapter. Child clicks switch on item.type: the tv_more view shows that
 * group alone through the host and resets page, and the other views open a detail screen, load
 * category items or prompt a download. When the load-more callback is registered, it requests the
 * next page by the first item's type, and appendItems adds the results to allItems.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.disease.DiseaseDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.SearchResultAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

/**
 * 多个群组的混合页,处理三类结果(药品、药品分类、疾病)的查看更多
 */

public class SearchMixedFragment extends BaseSearchFragment<SearchItemEntity> {
    private ArrayList<SearchItemEntity> drugs;
    private ArrayList<SearchItemEntity> drugCategories;
    private ArrayList<SearchItemEntity> diseases;
    /**
     * Holds the flattened items in the order the adapter shows them; click positions and firstType
     * read from it, and appendItems extends it.
     */
    private ArrayList<SearchItemEntity> allItems;
    /**
     * True when fewer than two groups are non-empty; it must be set before fillItems runs, because
     * fillItems caps groups only when it is false.
     */
    private boolean multiGroup;
    private SearchResultAdapter adapter;
    private SearchPresenter presenter;
    /**
     * Starts at 1; the load-more callback increments it before each request, and any tv_more click
     * sets it back to 1.
     */
    private int page = 1;
    private int firstType;

    public static SearchMixedFragment newInstance(ArrayList<SearchItemEntity> drugs,
                                                  ArrayList<SearchItemEntity> drugCategories, ArrayList<SearchItemEntity> diseases) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("drug", drugs);
        args.putParcelableArrayList("drug_cate", drugCategories);
        args.putParcelableArrayList("dis", diseases);
        SearchMixedFragment fragment = new SearchMixedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() == null) {
            return;
        }
        Bundle args = getArguments();
        drugs = args.getParcelableArrayList("drug");
        drugCategories = args.getParcelableArrayList("drug_cate");
        diseases = args.getParcelableArrayList("dis");
        multiGroup = hasMultipleGroups();
        allItems = new ArrayList<>();
        // Keys 1, 2 and 3 match the item.type values handled in the click switch below.
        SparseBooleanArray mapItems = new SparseBooleanArray();
        mapItems.put(1, fillItems(drugs, allItems));
        mapItems.put(2, fillItems(drugCategories, allItems));
        mapItems.put(3, fillItems(diseases, allItems));
        // Without a host, the lists are filled but no adapter is built, so appendItems ignores
        // later batches.
        if (listener == null) {
            return;
        }
        presenter = listener.getPresenter();
        listener.setPageName("home_search_disease_drug");
        adapter = new SearchResultAdapter(this.allItems, mapItems, multiGroup, presenter);
        list.setAdapter(adapter);
        listener.showResults();
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (listener == null) {
                    return;
                }
                SearchItemEntity item = SearchMixedFragment.this.allItems.get(position);
                int viewId = view.getId();
                switch (item.type) {
                    case 1:
                        if (viewId == R.id.tv_more) {
                            resetPage();
                            listener.showSearchResults(SearchMixedFragment.this.drugs,
                                    null, null);
                        } else if (viewId == R.id.view_click) {
                            // Here every drug must exist locally to open, whatever the network
                            // state; otherwise the download dialog is shown.
                            if (!item.localExist()) {
                                listener.showDownloadDialog();
                                return;
                            }
                            if (!TextUtils.isEmpty(item.drugId)) {
                                listener.openIntent(
                                        DrugDetailActivity.createIntent(context,
                                                Long.valueOf(item.drugId), item
                                                        .displayName.toString(),
                                                item.detailState));
                            }
                        }
                        break;
                    case 2:
                        if (viewId == R.id.tv_more) {
                            resetPage();
                            listener.showSearchResults(null,
                                    SearchMixedFragment.this.drugCategories, null);
                        } else if (viewId == R.id.rl_content) {
                            // Requests the category's items at the current page and replaces the
                            // search text with the category name.
                            presenter.loadCategoryItems(item.atc,
                                    item.origid, page);
                            listener.setSearchText(item.displayName.toString());
                        }
                        break;
                    case 3:
                        if (viewId == R.id.tv_more) {
                            resetPage();
                            listener.showSearchResults(null, null,
                                    SearchMixedFragment.this.diseases);
                        } else if (viewId == R.id.rl_content) {
                            Intent intent = DiseaseDetailActivity.buildIntent(
                                    context, item.diseaseId,
                                    item.displayName.toString());
                            listener.openIntent(intent);
                        }
                        break;
                }
            }
        });
        // The callback is registered only when multiGroup is true and there are at least 20 items,
        // which then come from exactly one non-empty group.
        if (multiGroup && allItems.size() >= 20) {
            adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    if (listener == null) {
                        return;
                    }
                    // With only one group present, the first item's type names that group. For
                    // example, 25 drug items give firstType 1, and the first request asks for page
                    // 2.
                    firstType = allItems.get(0).type;
                    page ++;
                    presenter.loadMoreByType(firstType, page);
                }
            }, list);
        }
    }

    private void resetPage() {
        page = 1;
    }

    /** 更多数据时只加载第一部分,此时Fragment上只有一组数据 **/
    private boolean hasMultipleGroups() {
        // Counts lists that are non-null and non-empty. For example, drugs and diseases present
        // gives 2, so the method returns false and each group is capped at three rows.
        int count = 0;
        if (drugs != null && !drugs.isEmpty()) {
            count ++;
        }
        if (drugCategories != null && !drugCategories.isEmpty()) {
            count ++;
        }
        if (diseases != null && !diseases.isEmpty()) {
            count ++;
        }
        return count < 2;
    }

    /**
     * Appends the group's items to the target list and returns whether it stopped early. When
     * multiGroup is false, it stops on reaching a fourth item. For example, 5 drugs add 3 and
     * return true, while exactly 3 add all 3 and return false. When multiGroup is true, it adds
     * everything and returns false.
     */
    private boolean fillItems(ArrayList<SearchItemEntity> label,
                              ArrayList<SearchItemEntity> items) {
        boolean full = false;
        if (label != null && !label.isEmpty()) {
            int limit = 0;
            for (SearchItemEntity item : label) {
                if (!multiGroup && limit == 3) {
                    full = true;
                    break;
                }
                items.add(item);
                limit ++;
            }
        }
        return full;
    }

    /**
     * Ignored before the adapter exists. A batch under 20 also calls adapter.loadMoreEnd() after
     * adapter.loadMoreComplete().
     */
    public void appendItems(ArrayList<SearchItemEntity> all) {
        if (adapter != null) {
            // Appends to the same list the adapter was built with, so the position lookups in the
            // click handler still match after the refresh.
            this.allItems.addAll(all);
            adapter.notifyDataSetChanged();
            adapter.loadMoreComplete();
            if (all.size() < 20) {
                adapter.loadMoreEnd();
            }
        }
    }
}
