/*
 * Declares the one injection point that gives NewsSearchActivity its presenter.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

public interface NewsSearchComponent {

    void inject(NewsSearchActivity newsSearchActivity);
}
