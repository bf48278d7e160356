/*
 * Common parent for the search list adapters: binds SearchItemEntity rows through BaseQuickAdapter
 * and holds the presenter that subclasses ask for type names and icons.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2.adapter;

import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.drug.biz.searchv2.SearchPresenter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseSearchAdapter extends BaseQuickAdapter<SearchItemEntity, BaseViewHolder> {

  /**
   * Left null by the two-argument constructor, so a subclass built that way must not read it.
   */
  protected SearchPresenter iconProvider;

  public BaseSearchAdapter(int layoutResId,
      List<SearchItemEntity> data,
      SearchPresenter searchPresenter) {
    super(layoutResId, data);
    this.iconProvider = searchPresenter;
  }

  public BaseSearchAdapter(int layoutResId,
      List<SearchItemEntity> data) {
    super(layoutResId, data);
  }
}
