/*
 * Dagger factory that supplies the search view held by SearchViewModule; get throws a
 * NullPointerException with the given message if the module holds null, and create only wraps the
 * module.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SearchViewFactory implements Factory<SearchContract.SearchView> {
    private final SearchViewModule module;

    public SearchViewFactory(SearchViewModule module) {

        this.module = module;
    }

    @Override
    public SearchContract.SearchView get() {

        return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SearchViewFactory create(SearchViewModule module) {

        return new SearchViewFactory(module);
    }
}
