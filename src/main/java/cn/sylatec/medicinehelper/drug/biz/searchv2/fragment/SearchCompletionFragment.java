/*
 * Shows query completions in a DosageSearchAdapter and routes taps by child view ID. The content
 * area runs a search or opens UpToDate search, and the dosage area shows the item directly.
 * createWithCompletions stores the rows and a flag under "h_v2_rst", which onViewCreated passes on
 * as attached to decide whether the search-all footer is added. No row click listener is set, so
 * every tap arrives as a child click.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.DosageSearchAdapter;
import cn.sylatec.medicinehelper.drug.biz.uptodate.UpToDateSearchActivity;

import java.util.ArrayList;

/**
 * 主页搜索 通用样式
 */

public class SearchCompletionFragment extends BaseSearchFragment<SearchItemEntity> {

  public static SearchCompletionFragment createWithCompletions(ArrayList<SearchItemEntity> data,
      boolean durgRst) {
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("DATA_", data);
    bundle.putBoolean("h_v2_rst", durgRst);

    SearchCompletionFragment fragment = new SearchCompletionFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The flag defaults to false, so without it no footer is added.
    if (getArguments() != null && data != null) {
      boolean durgRst = getArguments().getBoolean("h_v2_rst", false);
      showCompletions(data, durgRst);
    }
  }

  private void showCompletions(final ArrayList<SearchItemEntity> items, boolean attached) {
    if (listener == null) {
      return;
    }

    listener.setPageName("home_search_query_completion");
    listener.trackPage("home_search_query_completion");

    DosageSearchAdapter adapter = new DosageSearchAdapter(items, listener.getPresenter());
    adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
      @Override
      public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener == null) {
          return;
        }

        // position is taken as an index into items, the list given to the adapter.
        SearchItemEntity itemEntity = items.get(position);
        if (view.getId() == DrugResources.Id.rl_content) {
          String searchValue = itemEntity.displayName.toString();
          // Type 5 opens UpToDate search with the text and reports a fixed ID of "4". It does not
          // update the search text or load a result page here.
          if (itemEntity.type == 5) {
            UpToDateSearchActivity.startWithKeyword(getActivity(), searchValue);
            // uptodate 埋点
            AnalyticsUtils.trackEventWithIdsAndExtra(context,
                "home_search_query_completion_uptodate",
                "click_home_search_query_complete", "4",
                searchValue, listener.getTrackParams());

          } else {
            // 搜索建议统计 home_search_query_completion 中点击
            AnalyticsUtils.trackEventWithIdsAndExtra(context,
                "home_search_query_completion",
                "click_home_search_query_complete", "" + itemEntity.type,
                searchValue, listener.getTrackParams());
            listener.setSearchText(searchValue);
            // Only type 2 passes its origid and every other type sends 0; for example, a type 0
            // row loads with origid 0.
            if (itemEntity.type == 2) {
              listener.loadSearchPage(searchValue, itemEntity.type, itemEntity.origid, false);
            } else {
              listener.loadSearchPage(searchValue, itemEntity.type, 0, false);
            }
          }

        } else if (view.getId() == DrugResources.Id.tv_dosage) {
          // The dosage area responds only for type 0 rows and ignores taps on other types. It
          // cancels any pending search and shows the item instead of loading a page.
          if (itemEntity.type == 0) {
            // 主页搜索点击 - 选择剂型统计
            AnalyticsUtils.trackEventWithExtra(context, "home_search_query_completion",
                "click_home_search_query_complete_dosage",
                listener.getTrackParams());
            listener.setSearchText(itemEntity.displayName.toString());
            listener.cancelPendingSearch();
            listener.showItem(itemEntity);
          }
        }
      }
    });

    // The listener's search-all footer is added to the adapter only when the flag from the arguments
    // is true.
    if (attached) {
      adapter.addFooterView(listener.createSearchAllFooter());
    }
    list.setAdapter(adapter);
  }
}
