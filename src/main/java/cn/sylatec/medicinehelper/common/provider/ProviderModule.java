/*
 * Dagger module whose unscoped provider builds a new HistoryValues for every injection.
 */
package cn.sylatec.medicinehelper.common.provider;

import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

import dagger.Module;
import dagger.Provides;

@Module
public class ProviderModule {

  @Provides HistoryValues provideHistoryValues() {
    return new HistoryValues();
  }
}
