/*
 * Keeps the view given at construction and returns that same instance to the factory that supplies
 * the presenter.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

public class NewsSearchModule {

    private NewsSearchContract.NewsSearchView view;

    public NewsSearchModule(NewsSearchContract.NewsSearchView view) {
        this.view = view;
    }

    public NewsSearchContract.NewsSearchView provideView() {
        return view;
    }
}
