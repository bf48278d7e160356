package cn.sylatec.medicinehelper.article.biz.pathway.search;

/**
 * Supplies the view held by SearchModule to the component.
 */
public final class SearchModuleViewFactory
    implements a.a.b_2<SearchContract.SearchContractView> {
  private final SearchModule module;

  public SearchModuleViewFactory(SearchModule module) {
    this.module = module;
  }

  @Override
  public SearchContract.SearchContractView b() {
    return provideView();
  }

  public SearchContract.SearchContractView provideView() {
    return a.a.c_2.a(module.provideView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SearchModuleViewFactory create(SearchModule module) {
    return new SearchModuleViewFactory(module);
  }
}
