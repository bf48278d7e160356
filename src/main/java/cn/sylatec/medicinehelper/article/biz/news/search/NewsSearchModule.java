package cn.sylatec.medicinehelper.article.biz.news.search;

/**
 * Supplies the screen itself as the presenter's view.
 */
public class NewsSearchModule {

    private NewsSearchContract.View2 view;

    public NewsSearchModule(NewsSearchContract.View2 view) {
        this.view = view;
    }

    public NewsSearchContract.View2 provideView() {
        return view;
    }
}
