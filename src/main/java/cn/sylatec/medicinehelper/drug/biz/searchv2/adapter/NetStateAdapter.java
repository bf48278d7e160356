/*
 * Binds drug name and company into item_main_search_2, with an optional tag for rows that need the
 * network or have detailState 3. It needs no presenter, so it uses the base constructor without
 * one.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class NetStateAdapter extends BaseSearchAdapter {

  /**
   * Fixed at construction; when false, the tag view is hidden on every row.
   */
  private boolean showNetStatus = false;

  public NetStateAdapter(List<SearchItemEntity> data, boolean showNetStatus) {
    super(DrugResources.Layout.item_main_search_2, data);
    this.showNetStatus = showNetStatus;
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    helper.setText(DrugResources.Id.tv_name, item.displayName);
    helper.setText(DrugResources.Id.tv_company, item.companyName);
    if (showNetStatus) {
      // Rows not stored locally get the network tag first; only local rows with detailState 3 get
      // the other tag.
      if (!item.localExist()) {
        helper.setGone(DrugResources.Id.tv_net, true);
        helper.setText(DrugResources.Id.tv_net, "需联网");
      } else if (item.detailState == 3){//搜索列表的药品条目出现【简版】标签
        helper.setGone(DrugResources.Id.tv_net, true);
        helper.setText(DrugResources.Id.tv_net, "简版");
      } else {
        helper.setGone(DrugResources.Id.tv_net, false);
      }
    } else {
      helper.setGone(DrugResources.Id.tv_net, false);
    }
  }
}
