/*
 * Hands out the shared instance of each API class through its getInstance, for the factories in
 * this package to wrap. The getters are package-private, so only code in this package can call
 * them. NetworkConfig.initServices initializes these same instances.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;

public class ServiceProvider {
    NewsService getNewsService() {
        return NewsService.getInstance();
    }

    SubjectGuideApi getSubjectGuideApi() {
        return SubjectGuideApi.getInstance();
    }

    ProDrugApi getProDrugApi() {
        return ProDrugApi.getInstance();
    }

    DrugService getDrugService() {
        return DrugService.getInstance();
    }

    DrugSearchApi getDrugSearchApi() {
        return DrugSearchApi.getInstance();
    }
}
