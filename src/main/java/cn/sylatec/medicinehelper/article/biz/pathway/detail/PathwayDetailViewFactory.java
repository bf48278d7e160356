/*
 * Supplies the module's detail view on each get; the component wraps this factory in DoubleCheck
 * so the view is read only once.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PathwayDetailViewFactory implements Factory<PathwayDetailContract.PathwayDetailView> {

    private final PathwayDetailModule module;

    public PathwayDetailViewFactory(PathwayDetailModule module) {
        this.module = module;
    }

    @Override
    public PathwayDetailContract.PathwayDetailView get() {
        return provideView();
    }

    /**
     * Throws NullPointerException with this message if the module holds a null view, so the
     * presenter never receives null.
     */
    public PathwayDetailContract.PathwayDetailView provideView() {
        return Preconditions.checkNotNull(
                        module.getView(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static PathwayDetailViewFactory create(PathwayDetailModule module) {
        return new PathwayDetailViewFactory(module);
    }
}
