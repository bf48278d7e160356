/*
 * Renders treatment-ingredient rows under one list header in item_main_search_1. Only the first
 * data row carries the fixed ingredient heading. Every row shows its type icon, title and dosage
 * view, and no row shows a divider.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * @description 带标题的治疗成分 adapter
 */
public class IngredientHeaderAdapter extends BaseSearchAdapter {

  public IngredientHeaderAdapter(List<SearchItemEntity> data, SearchPresenter searchPresenter) {
    super(DrugResources.Layout.item_main_search_1, data, searchPresenter);
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    // The layout position counts the list header, so the first data row sits at layout position 1
    // and becomes 0 here.
    int position = helper.getLayoutPosition() - 1;//由于增加了标题
    if (position == 0) {
      helper.setGone(DrugResources.Id.tv_type, true);
      helper.setText(DrugResources.Id.tv_type, "治疗成分");
    } else {
      helper.setGone(DrugResources.Id.tv_type, false);
    }
    helper.setImageResource(DrugResources.Id.iv_type, iconProvider.getTypeResId(item.type));
    helper.setText(DrugResources.Id.tv_title,
        item.displayName);
    // Every row shows the dosage view and no row shows a divider, whatever its type.
    helper.setGone(DrugResources.Id.tv_dosage, true);
    helper.setGone(DrugResources.Id.divider, false);
    helper.addOnClickListener(DrugResources.Id.tv_dosage);
  }
}
