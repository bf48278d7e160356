/*
 * Builds the presenter for both pathway list activities. The builder must receive a
 * PathwayListModule and an AppComponent, and build rejects a missing one. Each inject call makes a
 * new PathwayListPresenter from the module's view and three app-level services, then hands it to
 * the activity through PresenterInjector.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

import cn.sylatec.medicinehelper.common.base.mvp.PresenterInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerPathwayListComponent implements PathwayListComponent {
    /**
     * Wrapped in DoubleCheck, so the view is fetched from the module once and reused for every
     * presenter this component creates.
     */
    private Provider<PathwayListContract.PathwayListView> viewProvider;
    private AppComponent appComponent;

    private DaggerPathwayListComponent(PathwayListComponentBuilder builder) {
        initialize(builder);
    }

    public static PathwayListComponentBuilder builder() {
        return new PathwayListComponentBuilder();
    }

    /**
     * Each app component accessor is checked, so a null repository, application or drug service
     * throws NullPointerException here instead of reaching the presenter.
     */
    private PathwayListPresenter createPresenter() {
        return new PathwayListPresenter(
                viewProvider.get(),
                Preconditions.checkNotNull(
                        appComponent.dataRepository(), "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(
                        appComponent.application(), "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(
                        appComponent.drugService(), "Cannot return null from a non-@Nullable component method"));
    }

    @SuppressWarnings("unchecked")
    private void initialize(final PathwayListComponentBuilder builder) {
        this.viewProvider = DoubleCheck.provider(PathwayListViewFactory.create(builder.module));
        this.appComponent = builder.appComponent;
    }

    @Override
    public void inject(ClinicPathwayCategoryListActivity activity) {
        injectClinicPathwayCategoryListActivity(activity);
    }

    @Override
    public void inject(ClinicPathwaySpecificListActivity activity) {
        injectClinicPathwaySpecificListActivity(activity);
    }

    private ClinicPathwayCategoryListActivity injectClinicPathwayCategoryListActivity(ClinicPathwayCategoryListActivity instance) {
        // A fresh presenter is made for each injection; the two activities never share one, since
        // each builds its own component.
        PresenterInjector.setPresenter(instance, createPresenter());
        return instance;
    }

    private ClinicPathwaySpecificListActivity injectClinicPathwaySpecificListActivity(ClinicPathwaySpecificListActivity instance) {
        PresenterInjector.setPresenter(instance, createPresenter());
        return instance;
    }

    public static final class PathwayListComponentBuilder {
        private PathwayListModule module;

        private AppComponent appComponent;

        private PathwayListComponentBuilder() {
        }

        public PathwayListComponent build() {
            // Both inputs are required; leaving out either setter makes build throw
            // IllegalStateException naming the missing class.
            if (module == null) {
                throw new IllegalStateException(PathwayListModule.class.getCanonicalName() + " must be set");
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerPathwayListComponent(this);
        }

        public PathwayListComponentBuilder setModule(PathwayListModule module) {
            // Null is rejected with a NullPointerException when set, before build can see it.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public PathwayListComponentBuilder setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
