/*
 * Supplies the search view from NewsSearchModule as a Dagger Factory. Each get asks the module
 * again and throws NullPointerException if the module returns null. The component wraps this
 * factory in DoubleCheck, so the module is asked only once.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NewsSearchViewFactory implements Factory<NewsSearchContract.NewsSearchView> {
  private final NewsSearchModule module;

  public NewsSearchViewFactory(NewsSearchModule module) {
        this.module = module;
      }

  @Override
  public NewsSearchContract.NewsSearchView get() {
    return provideView();
  }

  public NewsSearchContract.NewsSearchView provideView() {
    return Preconditions.checkNotNull(module.provideView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NewsSearchViewFactory create(NewsSearchModule module) {
    return new NewsSearchViewFactory(module);
  }
}
