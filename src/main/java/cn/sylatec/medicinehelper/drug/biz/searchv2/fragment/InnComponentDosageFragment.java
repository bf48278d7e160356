/*
 * Shows the dosage forms listed under one generic-name ingredient in a NoDosageSearchAdapter,
 * followed by the listener's search-all footer. Row taps branch on the row type: type 998 rows
 * open drug detail, and type 4 rows start a drug search filtered by ingredient and dosage. Each
 * branch first sends its analytics event with the listener's track parameters.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.drug.biz.drug.DrugDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.NoDosageSearchAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页学名分类下剂型搜索
 */

public class InnComponentDosageFragment extends BaseSearchFragment<SearchItemEntity> {

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (data != null) {
      showInnComponentDosage(data);
    }
  }

  /**
   * Without a listener nothing is tracked or rendered. The adapter is held only in a local
   * variable, so the fragment keeps no reference to it.
   */
  private void showInnComponentDosage(final ArrayList<SearchItemEntity> items) {
    if (listener == null) {
      return;
    }

    listener.setPageName("home_search_innComponent_dosage");
    listener.trackPage("home_search_innComponent_dosage");

    NoDosageSearchAdapter adapter = new NoDosageSearchAdapter(items, listener.getPresenter());

    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener == null) {
          return;
        }

        SearchItemEntity itemEntity = items.get(position);
        // Only types 998 and 4 react; taps on rows of any other type are ignored.
        if (itemEntity.type == 998) {
          AnalyticsUtils.trackEventWithIdsAndExtra(context, "home_search_innComponent_dosage",
              "click_home_search_innComponent_collect_history_item",
              itemEntity.drugId, "", listener.getTrackParams());
          listener.openIntent(
              DrugDetailActivity.createIntent(context, Long.valueOf(itemEntity.drugId),
                  itemEntity.displayName.toString(), itemEntity.detailState));
        } else if (itemEntity.type == 4) {
          HashMap<String, Object> map = listener.getTrackParams();
          map.put("dosageID", itemEntity.dosage);
          AnalyticsUtils.trackEventWithIdsAndExtra(context, "home_search_innComponent_dosage",
              "click_home_search_innComponent_dosage", itemEntity.innId, "", map);
          // Spaces are removed from the name before searching, so "Amoxicillin Capsules" becomes
          // "AmoxicillinCapsules". The search starts before the search text is updated, the
          // reverse of the order used by the other fragments.
          String clearName = itemEntity.displayName.toString().replace(" ", "");
          listener.searchInnDosageDrugs(clearName, itemEntity.innId, itemEntity.dosage);
          listener.setSearchText(clearName);
        }
      }
    });

    // The listener's search-all footer is always added to the adapter.
    adapter.addFooterView(listener.createSearchAllFooter());
    list.setAdapter(adapter);
  }
}
