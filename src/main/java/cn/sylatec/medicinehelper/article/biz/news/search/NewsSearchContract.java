/*
 * Defines the callbacks the presenter uses to drive the search screen: showing results, the
 * loading, no-result and no-network states, completing a load-more page, and ending paging.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;
import cn.sylatec.medicinehelper.common.model.NewsItem;

import java.util.ArrayList;

/**
 * 文章搜索
 */
public interface NewsSearchContract {
    interface NewsSearchView extends MvpView {

        void showResults(ArrayList<NewsItem> newsItems);

        void showLoading();

        void showNoResult();

        void showNoNetwork();

        void onDataLoaded();

        void onLoadMoreEnd();
    }
}
