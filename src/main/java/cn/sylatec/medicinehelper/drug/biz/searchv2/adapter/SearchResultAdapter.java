/*
 * Binds one search result list that mixes all types, using two row layouts chosen per item. Each
 * row works out, from its neighbours in the data list, whether to show its section heading and a
 * closing divider. It reads the shared expand-state map to decide whether the heading gets a more
 * button. Row-body and more-button taps reach the caller's child-click listener.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import android.util.SparseBooleanArray;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import java.util.ArrayList;

/**
 * @description 搜索结果列表适配器, 包含所有类型
 */
public class SearchResultAdapter
    extends BaseQuickAdapter<SearchItemEntity, BaseViewHolder> {

  /**
   * Keyed by item type; a type missing from it reads as false, which hides that section's more
   * button.
   */
  private SparseBooleanArray expandState;
  /**
   * When true, no row shows a closing divider, whatever the neighbouring types.
   */
  private boolean noDivider;
  private SearchPresenter iconProvider;

  public SearchResultAdapter(ArrayList<SearchItemEntity> data,
      SparseBooleanArray expandState,
      boolean noDivider,
      SearchPresenter iconProvider) {
    super(data);
    this.expandState = expandState;
    this.noDivider = noDivider;
    this.iconProvider = iconProvider;

    //设置多样式
    setMultiTypeDelegate(new MultiTypeDelegate<SearchItemEntity>() {
      // Maps type 1 to view type 1 and every other type, 0 included, to view type 2.
      @Override protected int getItemType(SearchItemEntity data) {
        if (data.type == 1) {
          return 1;
        } else {
          return 2;
        }
      }
    });
    getMultiTypeDelegate().registerItemType(1, DrugResources.Layout.item_main_search_3)
        .registerItemType(2, DrugResources.Layout.item_main_search_1);
  }

  @Override protected void convert(BaseViewHolder helper, SearchItemEntity item) {
    int pos = helper.getLayoutPosition();
    int itemViewType = helper.getItemViewType();
    boolean isLast = pos == mData.size() - 1;
    // isLast is tested before mData.get(pos + 1), so the last row never reads past the end. With
    // types [1,1,2,3] and noDivider false, dividers show at positions 1, 2 and 3.
    boolean showDivider = !noDivider && (isLast || item.type != mData.get(pos + 1).type);
    boolean showType;
    // A view type 1 row shows its heading only at position 0, so type 1 items placed after other
    // types get no heading. Other rows show it whenever their type differs from the previous
    // row's.
    if (itemViewType == 1) {
      showType = pos == 0;
    } else {
      showType = pos == 0 || item.type != mData.get(pos - 1).type;
    }
    boolean isMore = expandState.get(item.type);
    switch (helper.getItemViewType()) {
      case 1:
        helper.setGone(DrugResources.Id.tv_type, showType);
        helper.setGone(DrugResources.Id.tv_more, showType && isMore);//只有第一项才显示更多
        helper.setGone(DrugResources.Id.divider1, showType);
        // The heading text is set even when the heading is hidden; types outside 1 to 3 get no
        // label text.
        helper.setText(DrugResources.Id.tv_type, typeLabel(item.type));
        helper.setGone(DrugResources.Id.divider3, showDivider);
        helper.setText(DrugResources.Id.tv_name, item.displayName);
        helper.setText(DrugResources.Id.tv_company, item.companyName);
        if (!item.localExist()) {
          helper.setGone(DrugResources.Id.tv_net, true);
          helper.setText(DrugResources.Id.tv_net, "需联网");
        } else if (item.detailState
            == 3) {//搜索列表的药品条目出现【简版】标签
          helper.setGone(DrugResources.Id.tv_net, true);
          helper.setText(DrugResources.Id.tv_net, "简版");
        } else {//已经加载
          helper.setGone(DrugResources.Id.tv_net, false);
        }
        helper.addOnClickListener(DrugResources.Id.view_click);
        helper.addOnClickListener(DrugResources.Id.tv_more);
        break;
      case 2:
        helper.setGone(DrugResources.Id.tv_type, showType);
        helper.setGone(DrugResources.Id.tv_more, showType && isMore);//只有第一项才显示更多
        helper.setText(DrugResources.Id.tv_type, typeLabel(item.type));
        helper.setGone(DrugResources.Id.divider, showDivider);
        helper.setImageResource(DrugResources.Id.iv_type,
            iconProvider.getTypeResId(item.type));
        helper.setText(DrugResources.Id.tv_title,
            item.displayName);
        helper.setGone(DrugResources.Id.tv_dosage, false);
        helper.addOnClickListener(DrugResources.Id.rl_content);
        helper.addOnClickListener(DrugResources.Id.tv_more);
        break;
    }
  }

  private String typeLabel(int type) {
    switch (type) {
      case 1:
        return "药品";
      case 2:
        return "分类";
      case 3:
        return "疾病";
    }
    return "";
  }
}
