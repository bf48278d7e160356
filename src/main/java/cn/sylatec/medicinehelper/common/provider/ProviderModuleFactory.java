package cn.sylatec.medicinehelper.common.provider;

import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for ProviderModule.provideHistoryValues. Every get() calls the module again, so each
 * call yields a new instance.
 */
public final class ProviderModuleFactory implements Factory<HistoryValues> {
  private final ProviderModule module;

  @Override
  public HistoryValues get() {
    return provideInstance();
  }

  public ProviderModuleFactory(ProviderModule module) {
    this.module = module;
  }

  public HistoryValues provideInstance() {
    // Throws NullPointerException with this message if the module ever returns null.
    return Preconditions.checkNotNull(module.provideHistoryValues(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ProviderModuleFactory create(ProviderModule module) {
    return new ProviderModuleFactory(module);
  }
}
