/*
 * Runs paged news searches through NewsService and pushes each outcome to the view. A single
 * loading flag allows only one request at a time. search drops any call made while a request is in
 * flight. loadNextPage calls getNextPage on pageBean before calling search with isLoadMore set.
 * Results accumulate in newsItems across pages and are cleared on a fresh search. A fresh search
 * that returns items also saves its keyword to history if the keyword is not already stored.
 * Errors map to the no-network state for network exceptions and to the no-result state otherwise.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;

import java.util.ArrayList;

public class NewsSearchPresenter extends BasePresenter<NewsSearchContract.NewsSearchView> {

    private Context context;
    private NewsService searchService;
    private CommonPageBean pageBean = new CommonPageBean();
    private boolean loading;
    private String keyword;
    /**
     * The same list is handed to the view on every success, and it grows with each page.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();

    public NewsSearchPresenter(NewsSearchContract.NewsSearchView view,
                               CommonApplication context,
                               NewsService searchService) {
        this.view = view;
        this.context = context;
        this.searchService = searchService;
        // Pages count from 1.
        pageBean.setCurrent(1);
    }

    public void search(String key, final boolean isLoadMore) {
        // A call made while loading is dropped, not queued, even when its keyword differs.
        if (loading) {
            return;
        }
        loading = true;
        // Stored before the request so that loadNextPage and the activity's refresh can reuse it.
        keyword = key;
        if (!isLoadMore) {
            pageBean.setCurrent(1);
            view.showLoading();
        }
        addDisposable(searchService
                .subscribeNewsListByTag(keyword, String.valueOf(pageBean.getCurrent()),
                        String.valueOf(pageBean.getSize()), new ResultCallback<NewsListResponse>() {
                    @Override
                    public void onError(Throwable error) {
                        if (NetworkUtils.isNetworkException(error)) {
                            view.showNoNetwork();
                        } else {
                            view.showNoResult();
                        }
                        // On a failed load-more the page number is stepped back by one, to offset
                        // the getNextPage call made before it in loadNextPage.
                        loading = false;
                        if (isLoadMore) {
                            pageBean.setCurrent(pageBean.getCurrent() - 1);
                        }
                    }

                    @Override
                    public void onSuccess(NewsListResponse newsListResponse) {
                        loading = false;
                        // A null at any level or an empty list counts as no result. A fresh search
                        // then shows the no-result state, and a load-more ends paging.
                        if (newsListResponse != null
                                && newsListResponse.message != null
                                && newsListResponse.message.list != null
                                && !newsListResponse.message.list.isEmpty()) {
                            //搜索有结果，保存历史记录
                            if (!isLoadMore
                                    && !TextUtils.isEmpty(keyword)
                                    && isNotInHistory(keyword)) {
                                // The keyword's hashCode serves as the history id. For 'ab' that
                                // is 97*31+98 = 3105, so equal keywords always get equal ids.
                                int id = keyword.hashCode();
                                saveHistory(id, keyword);
                            }
                            //展示搜索结果
                            pageBean.setTotal(newsListResponse.message.total);
                            // Only a fresh search drops earlier pages; a load-more appends to
                            // them.
                            if (!isLoadMore) {
                                newsItems.clear();
                            }
                            newsItems.addAll(newsListResponse.message.list);
                            view.onDataLoaded();
                            view.showResults(newsItems);
                        } else {
                            //无结果
                            if (!isLoadMore) {
                                view.showNoResult();
                            } else {
                                view.onLoadMoreEnd();
                            }
                        }
                    }
                }));

    }

    public void loadNextPage() {
        // An empty keyword means no search has run yet, so load-more does nothing.
        if (!(TextUtils.isEmpty(keyword))) {
            if (loading) {
                return;
            }
            // When pageBean reports the last page, the view is told that paging has ended and no
            // request is sent.
            if (!pageBean.isLastPage()) {
                pageBean.getNextPage();
                search(this.keyword, true);
            } else {
                view.onLoadMoreEnd();
            }
        }
    }

    public String getKeyword() {
        return keyword;
    }

    private boolean isNotInHistory(String key) {
        boolean notInHistory = true;
        // Checks the same history read that the activity displays, matching names exactly.
        ArrayList<HistoryItem> history = HistoryItem.getHistoryMap(context, 6, 10);
        for (HistoryItem item : history) {
            if (TextUtils.equals(item.name, key)) {
                notInHistory = false;
                break;
            }
        }
        return notInHistory;
    }

    private void saveHistory(int id, String name) {
        HistoryValues historyValue = new HistoryValues();
        historyValue.putId(id);
        historyValue.putName(name);
        // Type 6 is the value the activity uses to read, clear and remove this history.
        historyValue.putType(6);
        historyValue.insert(context.getContentResolver());
    }
}
