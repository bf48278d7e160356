/*
 * Supplies the CommonApplication held by an ApplicationModule and refuses null. DaggerAppComponent
 * obtains it through create() and wraps it in DoubleCheck.
 */
package cn.sylatec.medicinehelper.common.inject.module;

import cn.sylatec.medicinehelper.common.CommonApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationFactory implements Factory<CommonApplication> {
  private final ApplicationModule module;

  public ApplicationFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public CommonApplication get() {
    // A null application in the module shows up here as a NullPointerException with this message,
    // rather than as a later null dereference.
    return Preconditions.checkNotNull(
        module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationFactory create(ApplicationModule module) {
    return new ApplicationFactory(module);
  }
}
