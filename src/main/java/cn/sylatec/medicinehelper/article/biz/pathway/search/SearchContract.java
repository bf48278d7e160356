package cn.sylatec.medicinehelper.article.biz.pathway.search;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;

import java.util.ArrayList;

public class SearchContract {

  /**
   * Callbacks the presenter drives; showLoadEnd means no further page is available, showError
   * that a search or a next page failed.
   */
  interface SearchContractView extends MvpView {
    void showSearchResult(ArrayList<FavoriteBean> favorites,String searchKeyWord);

    void showNoResult(String keyword);

    void showLoadEnd();

    void showLoading();

    void hideLoading();

    void showError(Throwable throwable, boolean loadMore);
  }
}
