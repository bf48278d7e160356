/*
 * Holds the one CommonApplication instance and hands it out both as itself and as an Android
 * Context, so both bindings share one object.
 */
package cn.sylatec.medicinehelper.common.inject.module;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;

public class ApplicationModule {
  private final CommonApplication application;

  public ApplicationModule(CommonApplication application) {
    this.application = application;
  }

  CommonApplication provideApplication() {
    return application;
  }

  Context provideContext() {
    return application;
  }
}
