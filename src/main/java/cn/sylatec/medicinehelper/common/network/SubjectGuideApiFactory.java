/*
 * Supplies SubjectGuideApi to Dagger by asking ServiceProvider for it; get and
 * provideSubjectGuideApi return the same object. A null from the provider is rejected by
 * Preconditions.checkNotNull, which throws a NullPointerException with the given message.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SubjectGuideApiFactory implements Factory<SubjectGuideApi> {
    private final ServiceProvider serviceProvider;

    public SubjectGuideApiFactory(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public SubjectGuideApi get() {
        return provideSubjectGuideApi();
    }

    public SubjectGuideApi provideSubjectGuideApi() {
        return Preconditions.checkNotNull(serviceProvider.getSubjectGuideApi(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SubjectGuideApiFactory create(ServiceProvider serviceProvider) {
        return new SubjectGuideApiFactory(serviceProvider);
    }
}
