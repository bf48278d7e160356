/*
 * Supplies the pathway list view held by a PathwayListModule. get delegates to provideView, which
 * throws NullPointerException when the module holds no view, and create is the static method the
 * component uses to build the factory.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PathwayListViewFactory implements Factory<PathwayListContract.PathwayListView> {
    private final PathwayListModule module;

    @Override public PathwayListContract.PathwayListView get(){
        return provideView();
    }

    public PathwayListViewFactory(PathwayListModule module) {
        this.module = module;
    }

    public PathwayListContract.PathwayListView provideView() {
        return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static PathwayListViewFactory create(PathwayListModule module) {
        return new PathwayListViewFactory(module);
    }
}
