/*
 * Supplies NewsService to Dagger through ServiceProvider; get just calls provideNewsService.
 * Preconditions.checkNotNull turns a null from the provider into a NullPointerException with the
 * given message instead of an injected null.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.network.api.NewsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NewsServiceFactory implements Factory<NewsService> {
    private final ServiceProvider serviceProvider;

    public NewsServiceFactory(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public NewsService get() {
        return provideNewsService();
    }

    public NewsService provideNewsService() {
        return Preconditions.checkNotNull(serviceProvider.getNewsService(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static NewsServiceFactory create(ServiceProvider serviceProvider) {
        return new NewsServiceFactory(serviceProvider);
    }
}
