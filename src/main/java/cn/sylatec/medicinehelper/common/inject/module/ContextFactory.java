/*
 * Supplies the module's application as a Context and rejects null on get(). The component wraps it
 * in DoubleCheck, so the module is asked only once.
 */
package cn.sylatec.medicinehelper.common.inject.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final ApplicationModule module;

  public ContextFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ContextFactory create(ApplicationModule module) {
    return new ContextFactory(module);
  }
}
