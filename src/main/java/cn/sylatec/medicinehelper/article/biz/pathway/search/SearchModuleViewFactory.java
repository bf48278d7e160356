/*
 * Adapts SearchModule to a Dagger Factory: each get asks the module for its view and throws
 * NullPointerException with a fixed message if that view is null. create is the entry point the
 * component uses when it builds its cached view provider.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SearchModuleViewFactory
    implements Factory<SearchContract.SearchContractView> {
  private final SearchModule module;

  public SearchModuleViewFactory(SearchModule module) {
    this.module = module;
  }

  @Override
  public SearchContract.SearchContractView get() {
    return provideView();
  }

  public SearchContract.SearchContractView provideView() {
    return Preconditions.checkNotNull(module.provideView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SearchModuleViewFactory create(SearchModule module) {
    return new SearchModuleViewFactory(module);
  }
}
