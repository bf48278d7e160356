/*
 * Supplies DrugSearchApi to Dagger by asking ServiceProvider for it; get and provideDrugSearchApi
 * both return that same object. Preconditions.checkNotNull makes a null from the provider throw a
 * NullPointerException with the given message, so null is never injected.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DrugSearchApiFactory implements Factory<DrugSearchApi> {
    private final ServiceProvider serviceProvider;

    public DrugSearchApiFactory(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public DrugSearchApi get() {
        return provideDrugSearchApi();
    }

    public DrugSearchApi provideDrugSearchApi() {
        return Preconditions.checkNotNull(serviceProvider.getDrugSearchApi(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DrugSearchApiFactory create(ServiceProvider serviceProvider) {
        return new DrugSearchApiFactory(serviceProvider);
    }
}
