/*
 * Wires TaskCenterActivity for injection. Its builder takes a TaskModule and an AppComponent, and
 * inject builds a SignTaskPresenter from the module's task view and the app component's drug
 * service, then sets it on the activity. The task view provider caches its value, so all
 * presenters from one component share the same view.
 */
package cn.sylatec.medicinehelper.user.biz.task;

import javax.inject.Provider;

import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity_MembersInjector;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class TaskComponentImpl implements TaskComponent {
  private AppComponent appComponent;

  /**
   * DoubleCheck caches the first value the factory returns, so the module's view is fetched at
   * most once per component.
   */
  private Provider<TaskContract.TaskView> taskProvider;

  private TaskComponentImpl(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private SignTaskPresenter createPresenter() {
    // A new presenter is made on each inject call; a null drugService throws NullPointerException
    // with this message.
    return new SignTaskPresenter(taskProvider.get(), Preconditions.checkNotNull(appComponent.drugService(), "Cannot return null from a non-@Nullable component method"));
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Only the factory is built here; the module's view is first read when a presenter is created.
    this.taskProvider = DoubleCheck.provider(TaskModuleProvideTaskFactory.create(builder.taskModule));
    this.appComponent = builder.appComponent;
  }

  @Override
  public void inject(TaskCenterActivity taskCenterActivity) {
    injectActivity(taskCenterActivity);
  }

  @SuppressWarnings("unchecked")
  private TaskCenterActivity injectActivity(TaskCenterActivity instance) {
    BaseMvpActivity_MembersInjector.injectPresenter(instance, createPresenter());
    return instance;
  }

  public static final class Builder {
    private TaskModule taskModule;

    private AppComponent appComponent;

    private Builder() {
    }

    /**
     * Both parts must be set or build throws IllegalStateException naming the missing type; the
     * setters below already reject null.
     */
    public TaskComponent build() {
      if (taskModule == null) {
        throw new IllegalStateException(TaskModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new TaskComponentImpl(this);
    }

    public Builder taskModule(TaskModule taskModule) {
      this.taskModule = Preconditions.checkNotNull(taskModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
