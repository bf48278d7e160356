/*
 * Supplies the view held by ClinicPathwayModule. If the module holds none, Preconditions throws a
 * NullPointerException with the message below. The component wraps this factory in DoubleCheck, so
 * the lookup runs only once.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClinicPathwayViewFactory implements Factory<ClinicPathwayContract.PathwayView> {
  private final ClinicPathwayModule module;

  public ClinicPathwayViewFactory(ClinicPathwayModule module) {
    this.module = module;
  }

  @Override
  public ClinicPathwayContract.PathwayView get() {  
    return Preconditions.checkNotNull(
        module.getView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ClinicPathwayViewFactory create(ClinicPathwayModule module) {  
    return new ClinicPathwayViewFactory(module);
  }
}
