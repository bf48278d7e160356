/*
 * Wires UploadTaskPresenter into the home and search activities. Builder collects an UploadModule
 * and an AppComponent, build() rejects a missing one, and initialize keeps the module's view
 * factory behind DoubleCheck. Each inject method builds a presenter from that view and
 * AppComponent.drugService(), then hands it to BaseMvpActivity_MembersInjector.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity_MembersInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Returns the same TaskContract.UploadTaskView from the module for every injection, and gives each injected
 * activity its own new UploadTaskPresenter.
 */
public final class DaggerDrugInstructionComponent implements
    DrugInstructionComponent {
  /**
   * Memoized, so the first get() creates the view and later calls return the same object.
   */
  private Provider<TaskContract.UploadTaskView> taskViewProvider;

  private AppComponent appComponent;

  private DaggerDrugInstructionComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * A null from appComponent.drugService() fails here with a NullPointerException carrying the
   * message below, before any presenter exists.
   */
  private UploadTaskPresenter createPresenter() {
    return new UploadTaskPresenter(
        taskViewProvider.get(),
        Preconditions.checkNotNull(
            appComponent.drugService(),
            "Cannot return null from a non-@Nullable component method"));
  }

  private void initialize(final Builder builder) {
    // DoubleCheck memoizes the module's view factory, so every presenter this component creates
    // shares one UploadTaskView instance.
    this.taskViewProvider =
        DoubleCheck.provider(UploadModule_ProvideViewFactory.create(builder.module));
    this.appComponent = builder.appComponent;
  }

  @Override
  public void injectSearch(DrugInstructionSearchActivity activity) {
    injectSearchMembers(activity);
  }

  @Override
  public void injectHome(DrugInstructionHomeActivity activity) {
    injectHomeMembers(activity);
  }

  /**
   * Returns the instance for chaining, although injectSearch ignores it.
   */
  private DrugInstructionSearchActivity injectSearchMembers(
      DrugInstructionSearchActivity instance) {
    BaseMvpActivity_MembersInjector.injectPresenter(instance, createPresenter());
    return instance;
  }

  private DrugInstructionHomeActivity injectHomeMembers(
      DrugInstructionHomeActivity instance) {
    BaseMvpActivity_MembersInjector.injectPresenter(instance, createPresenter());
    return instance;
  }

  public static final class Builder {
    private UploadModule module;

    private AppComponent appComponent;

    private Builder() {}

    /**
     * The setters already reject null, so these checks only catch a setter that was never called.
     */
    public DrugInstructionComponent build() {
      if (module == null) {
        throw new IllegalStateException(
            UploadModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(
            AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerDrugInstructionComponent(this);
    }

    public Builder setModule(UploadModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public Builder setAppComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
