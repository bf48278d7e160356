/*
 * Supplies DrugService to Dagger by delegating to ServiceProvider; get simply calls
 * provideDrugService. A null from the provider fails in Preconditions.checkNotNull with a
 * NullPointerException carrying the given message, so it never reaches an injection site.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.network.api.DrugService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrugServiceFactory implements Factory<DrugService> {
    private final ServiceProvider serviceProvider;

    public DrugServiceFactory(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public DrugService get() {
        return provideDrugService();
    }

    public DrugService provideDrugService() {
        return Preconditions.checkNotNull(serviceProvider.getDrugService(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DrugServiceFactory create(ServiceProvider serviceProvider) {
        return new DrugServiceFactory(serviceProvider);
    }
}
