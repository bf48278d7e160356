/*
 * Builds the presenter for ClinicPathwayDetailActivity by hand. The builder takes the module
 * holding the view and an AppComponent, and both are required. initialize wraps the module's view
 * factory in DoubleCheck so the view is looked up once and reused. Each inject call then creates a
 * new ClinicPathwayPresenter around that view and hands it to PresenterInjector.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

import cn.sylatec.medicinehelper.common.base.mvp.PresenterInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerPathwayDetailComponent implements PathwayDetailComponent {
    /**
     * Wrapped in DoubleCheck, so get() returns the same view on every call.
     */
    private Provider<PathwayDetailContract.PathwayDetailView> viewProvider;

    private DaggerPathwayDetailComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new presenter on each call; the component never keeps one.
     */
    private ClinicPathwayPresenter createPresenter() {
        return new ClinicPathwayPresenter(viewProvider.get());
    }

    private void initialize(final Builder builder) {
        this.viewProvider =
                DoubleCheck.provider(PathwayDetailViewFactory.create(builder.module));
    }

    @Override
    public void inject(ClinicPathwayDetailActivity activity) {
        injectMembers(activity);
    }

    private ClinicPathwayDetailActivity injectMembers(ClinicPathwayDetailActivity instance) {
        // The activity receives the presenter through PresenterInjector rather than through a field set
        // here.
        PresenterInjector.setPresenter(instance, createPresenter());
        return instance;
    }

    public static final class Builder {
        private PathwayDetailModule module;
        private AppComponent appComponent;

        private Builder() {}

        /**
         * Throws IllegalStateException naming the missing type unless both setters were called.
         * The setters themselves reject null at once through checkNotNull.
         */
        public PathwayDetailComponent build() {
            if (module == null) {
                throw new IllegalStateException(PathwayDetailModule.class.getCanonicalName() + " must be set");
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerPathwayDetailComponent(this);
        }

        public Builder setModule(PathwayDetailModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
