/*
 * Builds the news search presenter and hands it to the activity. The Builder requires both the
 * search module and the app-wide component, and build throws IllegalStateException if either was
 * never set. initialize wraps the module's view factory in a DoubleCheck provider, so every get
 * returns the same view. inject creates a presenter from that view plus the application and news
 * service taken from AppComponent, then stores it on the activity through PresenterInjector.
 */
package cn.sylatec.medicinehelper.article.biz.news.search;

import cn.sylatec.medicinehelper.common.base.mvp.PresenterInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DaggerNewsSearchComponent implements NewsSearchComponent {
    private AppComponent appComponent;
    private Provider<NewsSearchContract.NewsSearchView> provideViewProvider;

    private DaggerNewsSearchComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new presenter on each call. A null application or news service from AppComponent
     * throws NullPointerException with the given message and never reaches the presenter.
     */
    private NewsSearchPresenter getNewsSearchPresenter() {
        return new NewsSearchPresenter(provideViewProvider.get(),
                Preconditions.checkNotNull(appComponent.application(),
                        "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(appComponent.newsService(),
                        "Cannot return null from a non-@Nullable component method"));
    }

    private void initialize(Builder builder) {
        // DoubleCheck keeps the result of the first get, so the module is asked for the view only
        // once per component.
        provideViewProvider = DoubleCheck.provider(NewsSearchViewFactory.create(builder.module));
        appComponent = builder.appComponent;
    }

    @Override
    public void inject(NewsSearchActivity newsSearchActivity) {
        injectNewsSearchActivity(newsSearchActivity);
    }

    private NewsSearchActivity injectNewsSearchActivity(NewsSearchActivity instance) {
        PresenterInjector.setPresenter(instance, getNewsSearchPresenter());
        return instance;
    }

    public static final class Builder {
        private NewsSearchModule module;
        private AppComponent appComponent;

        private Builder() {
        }

        public NewsSearchComponent build() {
            if (module == null) {
                throw new IllegalStateException(NewsSearchModule.class.getCanonicalName() + " must be set");
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerNewsSearchComponent(this);
        }

        public Builder module(NewsSearchModule module) {
            // A null argument is rejected here at once, while a setter that is never called is
            // only caught in build.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
