/*
 * Declares the application-wide objects that other code can fetch: the application, the news, drug
 * and drug-search services, the data repository and the history values. DaggerAppComponent
 * implements it with cached providers.
 */
package cn.sylatec.medicinehelper.common.inject.component;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

public interface AppComponent {

    CommonApplication application();

    NewsService newsService();

    DrugService drugService();

    DrugSearchApi drugSearchApi();

    DataRepository dataRepository();

    HistoryValues historyValues();

}
