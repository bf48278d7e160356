/*
 * Wires the pathway search screen by hand in the shape of a Dagger component. A Builder collects a
 * SearchModule and an AppComponent, and the component builds SearchPresenter from the module's
 * view plus the app component's data repository, application and history values. Both setters must
 * be called before build. Because the view provider is cached, every presenter built by one
 * component receives the same view instance.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.search;

import cn.sylatec.medicinehelper.common.base.mvp.PresenterInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates a new SearchPresenter on each inject call and passes it to PresenterInjector.
 */
public final class DaggerSearchComponent implements SearchComponent {
  private Provider<SearchContract.SearchContractView> viewProvider;

  private AppComponent appComponent;

  private DaggerSearchComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each value from appComponent is null-checked, so a null dependency throws NullPointerException
   * here instead of reaching the presenter.
   */
  private SearchPresenter newPresenter() {
    return new SearchPresenter(
        viewProvider.get(),
        Preconditions.checkNotNull(appComponent.dataRepository(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(appComponent.application(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(appComponent.historyValues(), "Cannot return null from a non-@Nullable component method"));
  }

  private void initialize(final Builder builder) {

    // DoubleCheck caches the first view the module factory returns and hands out that instance on
    // later gets.
    this.viewProvider =
        DoubleCheck.provider(SearchModuleViewFactory.create(builder.searchModule));
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(ClinicPathwaySearchActivity activity) {
    injectActivity(activity);
  }

  private ClinicPathwaySearchActivity injectActivity(
      ClinicPathwaySearchActivity instance) {
    // Hands the presenter to PresenterInjector, which sets it on the activity.
    PresenterInjector.setPresenter(instance, newPresenter());
    return instance;
  }

  public static final class Builder {
    private SearchModule searchModule;
    private AppComponent appComponent;

    private Builder() {
    }

    /**
     * Both parts are required; a missing one fails with IllegalStateException naming the missing
     * class.
     */
    public SearchComponent build() {
      if (searchModule == null) {
        throw new IllegalStateException(SearchModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerSearchComponent(this);
    }

    public Builder setSearchModule(SearchModule searchModule) {
      // Setters reject null immediately, so build only has to check for parts that were never set.
      this.searchModule = Preconditions.checkNotNull(searchModule);
      return this;
    }

    public Builder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
