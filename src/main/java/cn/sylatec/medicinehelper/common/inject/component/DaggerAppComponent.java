/*
 * Builds the app-wide object graph. Builder collects four modules, and build() fills in defaults
 * for all but the application module. The constructor wraps one factory per type in DoubleCheck,
 * so each accessor hands out a single instance that is created lazily. Every accessor calls get()
 * on its provider: the first call to newsService(), for example, runs the network module's
 * factory, and later calls return that same object.
 */
package cn.sylatec.medicinehelper.common.inject.component;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataManagerFactory;
import cn.sylatec.medicinehelper.common.data.DataManagerModule;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.inject.module.ApplicationFactory;
import cn.sylatec.medicinehelper.common.inject.module.ApplicationModule;
import cn.sylatec.medicinehelper.common.inject.module.ContextFactory;
import cn.sylatec.medicinehelper.common.network.DrugSearchApiFactory;
import cn.sylatec.medicinehelper.common.network.DrugServiceFactory;
import cn.sylatec.medicinehelper.common.network.NewsServiceFactory;
import cn.sylatec.medicinehelper.common.network.ProDrugApiFactory;
import cn.sylatec.medicinehelper.common.network.ServiceProvider;
import cn.sylatec.medicinehelper.common.network.SubjectGuideApiFactory;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.provider.ProviderModule;
import cn.sylatec.medicinehelper.common.provider.ProviderModuleFactory;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each provider below is a DoubleCheck wrapper that is built once in initialize and never
   * reassigned.
   */
  private Provider<Context> contextProvider;
  private Provider<CommonApplication> applicationProvider;
  private Provider<NewsService> newsServiceProvider;
  private Provider<SubjectGuideApi> okHttpProvider;
  private Provider<ProDrugApi> retrofitProvider;
  private Provider<DrugService> drugServiceProvider;
  private Provider<DrugSearchApi> drugSearchApiProvider;
  private Provider<DataRepository> dataRepositoryProvider;
  private Provider<HistoryValues> historyValuesProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Only wires factories to modules. No module method runs here, because DoubleCheck delays
   * creation until the first get().
   */
  private void initialize(final Builder builder) {
    this.contextProvider =
        DoubleCheck.provider(ContextFactory.create(builder.applicationModule));
    this.applicationProvider =
        DoubleCheck.provider(ApplicationFactory.create(builder.applicationModule));
    this.newsServiceProvider =
        DoubleCheck.provider(NewsServiceFactory.create(builder.networkModule));
    this.okHttpProvider =
        DoubleCheck.provider(SubjectGuideApiFactory.create(builder.networkModule));
    this.retrofitProvider =
        DoubleCheck.provider(ProDrugApiFactory.create(builder.networkModule));
    this.drugServiceProvider =
        DoubleCheck.provider(DrugServiceFactory.create(builder.networkModule));
    this.drugSearchApiProvider =
        DoubleCheck.provider(DrugSearchApiFactory.create(builder.networkModule));
    this.dataRepositoryProvider =
        DoubleCheck.provider(DataManagerFactory.create(builder.configModule));
    this.historyValuesProvider =
        DoubleCheck.provider(ProviderModuleFactory.create(builder.providerModule));
  }

  @Override
  public CommonApplication application() {
    return applicationProvider.get();
  }

  @Override
  public NewsService newsService() {
    return newsServiceProvider.get();
  }

  @Override
  public DrugService drugService() {
    return drugServiceProvider.get();
  }

  @Override
  public DrugSearchApi drugSearchApi() {
    return drugSearchApiProvider.get();
  }

  @Override
  public DataRepository dataRepository() {
    return dataRepositoryProvider.get();
  }

  @Override
  public HistoryValues historyValues() {
    return historyValuesProvider.get();
  }

  /**
   * build() writes defaults into these fields and then passes the builder itself to the component
   * constructor, which reads the modules from it once.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;
    private ServiceProvider networkModule;
    private DataManagerModule configModule;
    /**
     * No setter exists for this field, so build() always supplies a new ProviderModule.
     */
    private ProviderModule providerModule;

    private Builder() {
    }

    /**
     * An ApplicationModule cannot be defaulted because it needs the CommonApplication instance, so
     * a missing one is an IllegalStateException. The other three modules fall back to their
     * no-argument constructors.
     */
    public AppComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new ServiceProvider();
      }
      if (configModule == null) {
        this.configModule = new DataManagerModule();
      }
      if (providerModule == null) {
        this.providerModule = new ProviderModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder setApplicationModule(ApplicationModule applicationModule) {
      // checkNotNull rejects null here with a NullPointerException, so build() only ever sees a
      // field that was never set, never one set to null.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder setNetworkModule(ServiceProvider networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public Builder setConfigModule(DataManagerModule configModule) {
      this.configModule = Preconditions.checkNotNull(configModule);
      return this;
    }
  }
}
