/*
 * Builds a search presenter and hands it to the search activity. The builder needs both a
 * SearchViewModule and an AppComponent, and build throws IllegalStateException if either was never
 * set. initialize wraps the module's view factory in a DoubleCheck provider, which keeps the first
 * view it makes, and stores the app component. Each inject call makes a new SearchPresenter from
 * that view plus four dependencies taken from the app component, and PresenterInjector sets it on
 * the activity.
 */
package cn.sylatec.medicinehelper.drug.biz.searchv2;

import cn.sylatec.medicinehelper.common.base.mvp.PresenterInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DaggerMainSearchComponent implements MainSearchComponent {
  private Provider<SearchContract.SearchView> viewProvider;

  private AppComponent appComponent;

  private DaggerMainSearchComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private SearchPresenter getSearchPresenter() {
    // A null from any app component method throws NullPointerException with this message.
    // Injecting twice yields two presenters sharing one view.
    return new SearchPresenter(viewProvider.get(), Preconditions.checkNotNull(appComponent.application(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.drugSearchApi(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.drugService(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(appComponent.dataRepository(), "Cannot return null from a non-@Nullable component method"));
  }

  private void initialize(final Builder builder) {  
    this.viewProvider = DoubleCheck.provider(SearchViewFactory.create(builder.module));
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(MainSearchActivity mainSearchActivity) {
    injectMainSearchActivity(mainSearchActivity);
  }

  private MainSearchActivity injectMainSearchActivity(MainSearchActivity instance) {
    PresenterInjector.setPresenter(instance, getSearchPresenter());
    return instance;
  }

  public static final class Builder {
    private SearchViewModule module;

    private AppComponent appComponent;

    private Builder() {  
    }

    public MainSearchComponent build() {  
      if (module == null) {
        throw new IllegalStateException(SearchViewModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerMainSearchComponent(this);
    }

    public Builder module(SearchViewModule module) {  
      // A null argument fails here at once, so build's own check only catches a module that was
      // never set.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {  
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
