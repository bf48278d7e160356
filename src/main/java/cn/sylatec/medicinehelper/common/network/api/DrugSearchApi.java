/*
 * Holds one lazily created instance that talks to two servers: drug searches and details go
 * through an AppService built for TYPE_NEW_DRUGS, and disease lookups go through a V1Service built
 * for TYPE_DRUGS_PRO. Each method forwards its arguments unchanged to one service call. Results
 * come back in three ways: an Observable passed through RxSchedulers.applySchedulers, a Disposable
 * from subscribeWithSchedulers that feeds a ResultCallback, or the service's own Observable
 * returned as is.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DiseaseMainData;
import cn.sylatec.medicinehelper.common.model.DiseaseOtherData;
import cn.sylatec.medicinehelper.common.model.DrugDetailItem;
import cn.sylatec.medicinehelper.common.model.DrugSchRsp;
import cn.sylatec.medicinehelper.common.model.MainSearchItem;
import cn.sylatec.medicinehelper.common.model.QueryCompleteItem;
import cn.sylatec.medicinehelper.common.network.ApiUrls.ServerType;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.AppService;
import cn.sylatec.medicinehelper.common.network.api2.V1Service;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import java.util.List;

public class DrugSearchApi extends BaseService {
    private AppService newDrugsService;
    private V1Service proService;

    /**
     * Builds both services from CommonApplication.appContext during the holder's class
     * initialization, so that context must be set before the first getInstance call.
     */
    private DrugSearchApi() {
        this.init(CommonApplication.appContext);
    }

    public static DrugSearchApi getInstance() {
        return DrugSearchApi.DrugSearchApiHolder.instance;
    }

    /**
     * Both Retrofit instances get 3000 as an extra argument, and only the TYPE_NEW_DRUGS one also
     * gets true; calling init again replaces both services for every later call.
     */
    public void init(Context context) {
        this.proService = RetrofitProvider.createRetrofit(context, ServerType.TYPE_DRUGS_PRO, 3000).create(V1Service.class);
        this.newDrugsService = RetrofitProvider.createRetrofit(context, ServerType.TYPE_NEW_DRUGS, 3000, true).create(AppService.class);
    }

    public Observable<List<QueryCompleteItem>> searchSuggestions(String keyword) {
        return RxSchedulers.applySchedulers(this.newDrugsService.searchMainDrugs(keyword));
    }

    public Disposable searchMain(int current, String keyword, int sId, int pageSize, String callback, ResultCallback<DataList<MainSearchItem>> resultCallback) {
        return RxSchedulers.subscribeWithSchedulers(this.newDrugsService.searchDrugItems(current, keyword, sId, pageSize, callback), resultCallback);
    }

    /**
     * keyword and keyWord are separate arguments passed by position, so swapping them at a call
     * site changes the request without any compile error.
     */
    public Observable<DrugSchRsp> searchDrugs(String drugName, String keyword, String title, String content, String keyWord, String sortby, String shortTail) {
        return RxSchedulers.applySchedulers(this.newDrugsService.searchDrugInfo
                (drugName, keyword, title, content, keyWord, sortby, shortTail));
    }

    /**
     * Returned straight from the service with no RxSchedulers step, as are fetchDiseaseMain and
     * fetchDiseaseOther, so the caller picks the threads and nothing is requested until it
     * subscribes.
     */
    public Observable<DataList<DrugDetailItem>> fetchDrugDetails(String drugsId, String drugName, String standardNumber) {
        return this.newDrugsService.getDrugDetailItems(drugsId, drugName, standardNumber);
    }

    public Observable<CommonResults<DiseaseMainData>> fetchDiseaseMain(String linkTypeId) {
        return this.proService.getDiseaseDetail(linkTypeId);
    }

    public Observable<CommonResults<DiseaseOtherData>> fetchDiseaseOther(String tty) {
        return this.proService.getDiseaseOtherDetail(tty);
    }

    private static class DrugSearchApiHolder {
        private static final DrugSearchApi instance = new DrugSearchApi();
    }
}
