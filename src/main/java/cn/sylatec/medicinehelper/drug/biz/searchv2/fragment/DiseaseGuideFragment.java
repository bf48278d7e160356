/*
 * Shows disease-guide search results: a header with two links for the current keyword (disease
 * introduction and related clinical guides) above ingredient rows built by
 * IngredientHeaderAdapter. Each click first records an analytics event with the listener's track
 * parameters plus the disease ID, then hands navigation to the listener or Navigator. Rendering
 * happens once in onViewCreated, from the list stored by the base class, and requires the listener
 * to be set already.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.disease.DiseaseDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.adapter.IngredientHeaderAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页搜索 - 疾病指南综合界面
 */

public class DiseaseGuideFragment extends BaseSearchFragment<SearchItemEntity> {

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (data != null) {
      showDiseaseGuide(data);
    }
  }

  /**
   * Everything here, including the page name and page tracking, is skipped when no listener is
   * attached, so the list never gets an adapter.
   */
  private void showDiseaseGuide(final ArrayList<SearchItemEntity> items) {
    if (listener == null) {
      return;
    }

    listener.setPageName("home_search_disease");
    listener.trackPage("home_search_disease");

    IngredientHeaderAdapter adapter = new IngredientHeaderAdapter(items, listener.getPresenter());
    View header = LayoutInflater.from(context)
        .inflate(DrugResources.Layout.item_main_search_disease_header, null, true);
    TextView infoLink = (TextView) header.findViewById(DrugResources.Id.tv_dis_info);
    TextView guideLink = (TextView) header.findViewById(DrugResources.Id.tv_dis_guide);

    // Both labels append fixed Chinese suffixes to the listener's keyword; for example, keyword X
    // gives "X疾病简介" and "X相关临床指南".
    infoLink.setText(String.format("%s疾病简介", listener.getKeyword()));
    guideLink.setText(String.format("%s相关临床指南", listener.getKeyword()));

    header.findViewById(DrugResources.Id.tv_dis_info).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (listener == null) {
              return;
            }

            // Both header links take the disease ID from the first row only. The last tracking
            // argument, "1" here and "2" for the guide link, tells the two header clicks apart.
            String diseaseId = items.get(0).diseaseId;
            HashMap<String, Object> map = listener.getTrackParams();
            map.put("diseaseID", diseaseId);
            AnalyticsUtils.trackEventFull(context,
                "home_search_disease",
                "click_home_search_disease_guide_list", "", "", "1", map);

            String diseaseName = listener.getKeyword();
            // The disease name passed along is the search keyword, not a field of the row.
            Intent intent = DiseaseDetailActivity.buildIntent(context, diseaseId, diseaseName);
            listener.openIntent(intent);
          }
        });

    // 疾病相关指南
    header.findViewById(DrugResources.Id.tv_dis_guide).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (listener == null) {
              return;
            }

            String diseaseId = items.get(0).diseaseId;
            HashMap<String, Object> map = listener.getTrackParams();
            map.put("diseaseID", diseaseId);
            AnalyticsUtils.trackEventFull(context,
                "home_search_disease",
                "click_home_search_disease_guide_list", "", "", "2", map);
            // The string ID is parsed with Long.valueOf, which throws NumberFormatException for
            // non-numeric input.
            Navigator.openGuideList(301, Long.valueOf(diseaseId));
          }
        });

    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener == null) {
          return;
        }

        // position is used directly as an index into items, the same list handed to the adapter,
        // so row order here must match the adapter's data.
        SearchItemEntity itemIngredient = items.get(position);
        HashMap<String, Object> map = listener.getTrackParams();
        map.put("diseaseID", itemIngredient.diseaseId);
        AnalyticsUtils.trackEventWithIdsAndExtra(context, "home_search_disease",
            "click_home_search_disease_innComponent_list",
            itemIngredient.innId, itemIngredient.displayName.toString(), map);
        listener.setSearchText(itemIngredient.displayName.toString());
        // A row tap reruns the search with the row's name, type 0 and its origid. The child tap
        // below instead shows the row's item without loading a new page.
        listener.loadSearchPage(itemIngredient.displayName.toString(), 0, itemIngredient.origid, false);
      }
    });

    adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
      @Override
      public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener == null) {
          return;
        }

        SearchItemEntity itemIngredient = items.get(position);
        HashMap<String, Object> map = listener.getTrackParams();
        map.put("diseaseID", itemIngredient.diseaseId);
        AnalyticsUtils.trackEventWithIdsAndExtra(context, "home_search_disease",
            "click_home_search_disease_innComponent_list_dosage", itemIngredient.innId,
            itemIngredient.displayName.toString(), map);
        listener.setSearchText(itemIngredient.displayName.toString());
        listener.cancelPendingSearch();
        listener.showItem(itemIngredient);
      }
    });

    // The header is added before the adapter is attached, so it is already in place on the first
    // layout.
    adapter.addHeaderView(header);
    list.setAdapter(adapter);
  }
}
