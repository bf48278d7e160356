/*
 * Binds search results into a layout id chosen by the caller. Type 1 rows fill drug name, company
 * and a status tag. Other types fill an icon and title from the presenter and hide the dosage
 * view, divider and heading.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class MixedSearchAdapter extends BaseSearchAdapter {

  public MixedSearchAdapter(int layoutResId,
      List<SearchItemEntity> data, SearchPresenter searchPresenter) {
    super(layoutResId, data, searchPresenter);
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    // The two branches write different view ids, so the supplied layout must contain the ids used
    // by whichever branch its rows take.
    if (item.type == 1) {
      helper.setText(DrugResources.Id.tv_name, item.displayName);
      helper.setText(DrugResources.Id.tv_company, item.companyName);
      // Missing local data is checked before detailState: a row absent locally gets the network
      // tag even when detailState is 3.
      if (!item.localExist()) {
        helper.setGone(DrugResources.Id.tv_net, true);
        helper.setText(DrugResources.Id.tv_net, "需联网");
      } else if (item.detailState == 3) {//搜索列表的药品条目出现【简版】标签
        helper.setGone(DrugResources.Id.tv_net, true);
        helper.setText(DrugResources.Id.tv_net, "简版");
      } else {
        helper.setGone(DrugResources.Id.tv_net, false);
      }
    } else {
      helper.setImageResource(DrugResources.Id.iv_type,
          iconProvider.getTypeResId(item.type));
      helper.setText(DrugResources.Id.tv_title,
          item.displayName);
      helper.setGone(DrugResources.Id.tv_dosage, false);
      helper.setGone(DrugResources.Id.divider, false);
      helper.setGone(DrugResources.Id.tv_type, false);
    }
  }
}
