/*
 * Shows the generic-name ingredients found for a category keyword in a PlainSearchAdapter, with
 * the listener's search-all footer below them. A row tap reruns the search for that ingredient,
 * while a tap on a row's child view shows the item without a new search. Both first record an
 * analytics event tagged with the keyword as categoryName.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.PlainSearchAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页学名分类搜索界面 fragment
 */

public class InnComponentFragment extends BaseSearchFragment<SearchItemEntity> {

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (data != null) {
      showInnComponents(data);
    }
  }

  /**
   * All rendering depends on the listener; when it is null the list gets no adapter.
   */
  private void showInnComponents(final ArrayList<SearchItemEntity> items) {
    if (listener == null) {
      return;
    }

    listener.setPageName("home_search_innComponent_list");
    listener.trackPage("home_search_innComponent_list");

    // The presenter from the listener is handed to the adapter; the fragment itself does not keep
    // it.
    PlainSearchAdapter adapter = new PlainSearchAdapter(items, listener.getPresenter());

    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener == null) {
          return;
        }

        SearchItemEntity itemEntity = items.get(position);
        String searchValue = itemEntity.displayName.toString();
        HashMap<String, Object> map = listener.getTrackParams();
        map.put("categoryName", listener.getKeyword());
        AnalyticsUtils.trackEventWithIdsAndExtra(context,
            "home_search_innComponent_list",
            "click_home_search_cateogry_inncomponenet", itemEntity.innId,
            searchValue, map);
        listener.setSearchText(searchValue);
        // Unlike the disease guide list, this passes the row's own type to loadSearchPage rather
        // than 0, together with its origid.
        listener.loadSearchPage(searchValue, itemEntity.type, itemEntity.origid, false);
      }
    });

    adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
      @Override
      public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View mAdapter, int position) {
        if (listener == null) {
          return;
        }

        // The child-click path cancels any pending search before showing the item, and it does not
        // call loadSearchPage.
        SearchItemEntity itemEntity = items.get(position);
        HashMap<String, Object> map = listener.getTrackParams();
        map.put("categoryName", listener.getKeyword());
        AnalyticsUtils.trackEventWithIdsAndExtra(context, "home_search_innComponent_list",
            "click_home_search_cateogry_inncomponent_dosage", itemEntity.innId,
            itemEntity.displayName.toString(), map);
        listener.setSearchText(itemEntity.displayName.toString());
        listener.cancelPendingSearch();
        listener.showItem(itemEntity);
      }
    });
    // Unlike in SearchCompletionFragment, the listener's search-all footer is always added to the
    // adapter here.
    adapter.addFooterView(listener.createSearchAllFooter());
    list.setAdapter(adapter);
  }
}
