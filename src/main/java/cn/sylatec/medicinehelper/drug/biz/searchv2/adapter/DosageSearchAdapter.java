/*
 * Renders grouped search rows in item_main_search_1: a type heading above the first row of each
 * run of equal types, a divider under the last, an icon and title from the presenter, and a dosage
 * view for type 0 rows.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DosageSearchAdapter extends BaseSearchAdapter {

  private List<SearchItemEntity> items;

  public DosageSearchAdapter(List<SearchItemEntity> items,
      SearchPresenter searchPresenter) {
    super(DrugResources.Layout.item_main_search_1, items, searchPresenter);
    this.items = items;
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    int position = helper.getLayoutPosition();
    //同类型的第一项显示类型标题
    if (position == 0 || items.get(position).type != items.get(position - 1).type) {
      helper.setGone(DrugResources.Id.tv_type, true);
      helper.setText(DrugResources.Id.tv_type, iconProvider.getTypeName(item.type));
    } else {
      helper.setGone(DrugResources.Id.tv_type, false);
    }
    helper.setImageResource(DrugResources.Id.iv_type, iconProvider.getTypeResId(item.type));
    helper.setText(DrugResources.Id.tv_title,
        item.displayName);
    // setGone shows the view when passed true, so only type 0 rows show the dosage view.
    if (item.type == 0){
      helper.setGone(DrugResources.Id.tv_dosage, true);
    } else {
      helper.setGone(DrugResources.Id.tv_dosage, false);
    }
    //同类型的最后一项显示分割线
    if (position == items.size() - 1 || items.get(position).type != items.get(position + 1).type) {
      helper.setGone(DrugResources.Id.divider, true);
    } else {
      helper.setGone(DrugResources.Id.divider, false);
    }
    // Both views report to the adapter's child-click listener, so the caller tells row taps from
    // dosage taps by view id.
    helper.addOnClickListener(DrugResources.Id.rl_content);
    helper.addOnClickListener(DrugResources.Id.tv_dosage);
  }
}
