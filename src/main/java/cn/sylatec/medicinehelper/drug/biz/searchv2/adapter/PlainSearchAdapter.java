/*
 * Renders grouped search rows in item_main_search_1. The first row of each type run gets a type
 * heading, and every row gets an icon and title from the presenter plus the dosage view. A divider
 * closes each run's last row.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class PlainSearchAdapter extends BaseSearchAdapter {

  public PlainSearchAdapter(List<SearchItemEntity> data,
      SearchPresenter searchPresenter) {
    super(DrugResources.Layout.item_main_search_1, data, searchPresenter);
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    int position = helper.getLayoutPosition();
    // Types [3,3,1] give headings at positions 0 and 2, since only those rows differ from the row
    // before.
    if (position == 0 || this.mData.get(position).type != this.mData.get(position - 1).type) {
      helper.setGone(DrugResources.Id.tv_type, true);
      helper.setText(DrugResources.Id.tv_type, iconProvider.getTypeName(item.type));
    } else {
      helper.setGone(DrugResources.Id.tv_type, false);
    }
    helper.setImageResource(DrugResources.Id.iv_type, iconProvider.getTypeResId(item.type));
    helper.setText(DrugResources.Id.tv_title,
        item.displayName);
    helper.setGone(DrugResources.Id.tv_dosage, true);
    // Checking the last position first keeps position + 1 inside the list.
    if (position == this.mData.size() - 1
        || this.mData.get(position).type != this.mData.get(position + 1).type) {
      helper.setGone(DrugResources.Id.divider, true);
    } else {
      helper.setGone(DrugResources.Id.divider, false);
    }
    // Only the dosage view is registered for child clicks; no other view in the row is.
    helper.addOnClickListener(DrugResources.Id.tv_dosage);
  }
}
