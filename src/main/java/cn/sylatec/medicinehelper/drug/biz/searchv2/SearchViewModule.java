/*
 * Keeps the search view given at construction so SearchViewFactory can supply it through getView.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

public class SearchViewModule {

    private SearchContract.SearchView view;

    public SearchViewModule(SearchContract.SearchView view) {
        this.view = view;
    }

    SearchContract.SearchView getView() {
        return view;
    }
}
