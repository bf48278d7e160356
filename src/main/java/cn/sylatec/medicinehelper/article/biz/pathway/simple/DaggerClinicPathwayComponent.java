/*
 * Builds the presenter for the pathway summary activity from the module's view and from the app
 * component's repository, drug service, history values and application. The builder needs
 * setModule and setAppComponent before build. inject creates a new presenter on each call and
 * passes it to PresenterInjector, which attaches it to the activity.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

import cn.sylatec.medicinehelper.common.base.mvp.PresenterInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerClinicPathwayComponent implements ClinicPathwaySimpleComponent {
  /**
   * Wrapped in DoubleCheck, so the module's view is fetched once and reused for every presenter
   * this component builds.
   */
  private Provider<ClinicPathwayContract.PathwayView> viewProvider;

  private AppComponent appComponent;

  private DaggerClinicPathwayComponent(ClinicPathwaySimpleComponentBuilder builder) {  
    initialize(builder);
  }

  public static ClinicPathwaySimpleComponentBuilder builder() {  
    return new ClinicPathwaySimpleComponentBuilder();
  }

  /**
   * Each app-component dependency is null-checked, so one that returns null fails here with a
   * NullPointerException rather than inside the presenter.
   */
  private ClinicPathwayPresenter getClinicPathwayPresenter() {
    return new ClinicPathwayPresenter(
        viewProvider.get(),
        Preconditions.checkNotNull(
            appComponent.dataRepository(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            appComponent.drugService(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            appComponent.historyValues(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            appComponent.application(), "Cannot return null from a non-@Nullable component method"));
  }

  @SuppressWarnings("unchecked")
  private void initialize(final ClinicPathwaySimpleComponentBuilder builder) {
    this.viewProvider = DoubleCheck.provider(ClinicPathwayViewFactory.create(builder.module));
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(ClinicPathwaySimpleActivity activity) {
    injectClinicPathwaySimpleActivity(activity);
  }

  private ClinicPathwaySimpleActivity injectClinicPathwaySimpleActivity(
      ClinicPathwaySimpleActivity instance) {
    PresenterInjector.setPresenter(instance, getClinicPathwayPresenter());
    return instance;
  }

  public static final class ClinicPathwaySimpleComponentBuilder {
    private ClinicPathwayModule module;

    private AppComponent appComponent;

    private ClinicPathwaySimpleComponentBuilder() {}

    public ClinicPathwaySimpleComponent build() {
      // A setter that was never called makes build throw IllegalStateException naming the missing
      // class.
      if (module == null) {
        throw new IllegalStateException(
            ClinicPathwayModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerClinicPathwayComponent(this);
    }

    public ClinicPathwaySimpleComponentBuilder setModule(ClinicPathwayModule module) {
      // Null is rejected here, so build's checks only catch a setter that was never called.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public ClinicPathwaySimpleComponentBuilder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
