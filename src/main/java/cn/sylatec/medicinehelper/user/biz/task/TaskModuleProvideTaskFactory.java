/*
 * Supplies the TaskModule's view to the task component on request, failing rather than handing out
 * null.
 */
package cn.sylatec.medicinehelper.user.biz.task;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TaskModuleProvideTaskFactory implements Factory<TaskContract.TaskView> {
  private final TaskModule module;

  public TaskModuleProvideTaskFactory(TaskModule module) {
    this.module = module;
  }

  @Override
  public TaskContract.TaskView get() {
    return provideTask();
  }

  public TaskContract.TaskView provideTask() {
    // Throws NullPointerException with this message when the module holds a null view.
    return Preconditions.checkNotNull(module.getTask(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static TaskModuleProvideTaskFactory create(TaskModule module) {
    return new TaskModuleProvideTaskFactory(module);
  }
}
