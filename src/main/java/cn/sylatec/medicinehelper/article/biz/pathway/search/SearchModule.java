/*
 * Holds the view given at construction and supplies it to the component as the contract view.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.search;

public class SearchModule {
  private SearchContract.SearchContractView view;

  public SearchModule(SearchContract.SearchContractView view) {
    this.view = view;
  }

  SearchContract.SearchContractView provideView() {
    return view;
  }
}
