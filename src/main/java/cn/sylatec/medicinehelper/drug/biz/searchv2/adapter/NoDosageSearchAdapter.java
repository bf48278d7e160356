/*
 * Renders grouped text-only search rows in item_main_search_1. The first row of each type run gets
 * a heading from the presenter and the last row gets a divider. The icon and dosage views are
 * hidden.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class NoDosageSearchAdapter extends BaseSearchAdapter {

  public NoDosageSearchAdapter(List<SearchItemEntity> data, SearchPresenter searchPresenter) {
    super(DrugResources.Layout.item_main_search_1, data, searchPresenter);
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    int position = helper.getLayoutPosition();
    // Reads neighbours from the adapter's own data list; position 0 short-circuits before index -1
    // is touched.
    if (position == 0 || this.mData.get(position).type != this.mData.get(position - 1).type) {
      helper.setGone(DrugResources.Id.tv_type, true);
      helper.setText(DrugResources.Id.tv_type, iconProvider.getTypeName(item.type));
    } else {
      helper.setGone(DrugResources.Id.tv_type, false);
    }
    helper.setText(DrugResources.Id.tv_title,
        item.displayName);
    helper.setGone(DrugResources.Id.iv_type, false);
    helper.setGone(DrugResources.Id.tv_dosage, false);
    // The last-row test runs first, so position + 1 never reads past the end. Types [1,1,2] put
    // dividers at 1 and 2.
    if (position == this.mData.size() - 1 || this.mData.get(position).type != this.mData.get(position + 1).type) {
      helper.setGone(DrugResources.Id.divider, true);
    } else {
      helper.setGone(DrugResources.Id.divider, false);
    }
  }
}
