/*
 * Runs pathway searches for the search page and keeps paging state between calls. search(false, …)
 * resets to page one and, on success, clears the accumulated list. loadMore advances the page and
 * calls search(true, …) with the stored keyword, appending results so the view always receives
 * everything loaded so far. On a first-page hit, a non-empty keyword that is not yet in stored
 * history of type 5 is written through historyWriter. Requests go to repository.searchPathways
 * with a page size of 20, and each subscription is registered with addDisposable.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.search;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.model.DBQueryResult;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.PageBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

import java.util.ArrayList;

public class SearchPresenter extends BasePresenter<SearchContract.SearchContractView> {

  private Context context;
  private PageBean pageBean = new PageBean();
  private String keyword;
  private DataRepository repository;
  private ArrayList<FavoriteBean> favorites = new ArrayList<>();
  private HistoryValues historyWriter;

  public SearchPresenter(SearchContract.SearchContractView view,
      DataRepository repository,
      CommonApplication context,
      HistoryValues historyWriter) {
    this.context = context;
    this.view = view;
    this.repository = repository;
    this.historyWriter = historyWriter;

    // Paging starts at index 1; a new search sets it back to 1.
    this.pageBean.pageIndex = 1;
  }

  public void search(final boolean loadMore, final String keyword) {
    // Callbacks read the parameter, so each response saves and reports its own keyword.
    this.keyword = keyword;
    if (!loadMore) {
      pageBean.pageIndex = 1;
      view.showLoading();
    }

    // Captured before the request so the error path can tell whether the index has moved since.
    // For example, a failed call made at index 3 returns the index to 2, unless a new search has
    // already reset it to 1.
    final int requestedPage = pageBean.pageIndex;
    addDisposable(repository.searchPathways(keyword,
        pageBean.getPageStart(),
        20, new ResultCallback<DBQueryResult<FavoriteBean>>() {
          @Override
          public void onSuccess(DBQueryResult<FavoriteBean> result) {
            view.hideLoading();
            if (result != null && result.hasData()) {
              if (!loadMore && !TextUtils.isEmpty(keyword)
                  && isNotInHistory(keyword)) {
                // The keyword's hashCode is used as the history id, so equal keywords get equal
                // ids.
                final int id = keyword.hashCode();
                saveHistory(id, keyword);
              }

              if (!loadMore) {
                favorites.clear();
              }
              // The total count is refreshed on every successful page.
              pageBean.count = result.count;//获取赋值PageBean
              favorites.addAll(result.data);
              view.showSearchResult(favorites, keyword);
            } else {
              // An empty page also reaches showNoResult, including during load-more.
              view.showNoResult(keyword);
            }
          }

          @Override
          public void onError(Throwable throwable) {
            // Errors end the loading state and are shown by the view.
            view.hideLoading();
            if (loadMore && pageBean.pageIndex == requestedPage) {
              pageBean.pageIndex = requestedPage - 1;
            }
            view.showError(throwable, loadMore);
          }
        }));
  }

  public void loadMore() {
    // Does nothing before any keyword has been set; at the last page it tells the view to stop
    // instead of sending another request.
    if (!TextUtils.isEmpty(keyword)) {
      if (!pageBean.isLastPage()) {
        pageBean.getNextPage();
        search(true, keyword);
      } else {
        view.showLoadEnd();
      }
    }
  }

  private void saveHistory(long id, String name) {
    // 临床路径
    historyWriter.putType(5);
    historyWriter.putId(id);
    historyWriter.putName((TextUtils.isEmpty(name)) ? "" : name);
    historyWriter.insert(context.getContentResolver());
  }

  /**
   * Matches exact names against the same stored history query the activity uses (type 5, 10).
   */
  private boolean isNotInHistory(String keyword) {
    // get historyItems
    ArrayList<HistoryItem> historyItems = HistoryItem
        .getHistoryMap(context, 5, 10);
    for (int i = 0; i < historyItems.size(); i++) {
      if (TextUtils.equals(historyItems.get(i).name, keyword)) {
        return false;
      }
    }
    return true;
  }

  public void clearHistory() {
    HistoryItem.clearHistory(context, 5);
  }

  public String getKeyword() {
    return keyword;
  }
}
