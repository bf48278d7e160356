/*
 * Supplies ProDrugApi to Dagger through ServiceProvider, with get delegating to provideProDrugApi.
 * If the provider returns null, Preconditions.checkNotNull throws a NullPointerException carrying
 * the given message.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProDrugApiFactory implements Factory<ProDrugApi> {
    private final ServiceProvider serviceProvider;

    public ProDrugApiFactory(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public ProDrugApi get() {
        return provideProDrugApi();
    }

    public ProDrugApi provideProDrugApi() {
        return Preconditions.checkNotNull(serviceProvider.getProDrugApi(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ProDrugApiFactory create(ServiceProvider serviceProvider) {
        return new ProDrugApiFactory(serviceProvider);
    }
}
