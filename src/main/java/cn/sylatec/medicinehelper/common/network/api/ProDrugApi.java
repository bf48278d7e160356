/*
 * Each public method forwards its arguments to one V1Service call on the TYPE_DRUGS_PRO server and
 * returns in one of two ways. Most subscribe through RxSchedulers.subscribeWithSchedulers and
 * return the Disposable, leaving the result to the ResultCallback. fetchGuideList,
 * fetchGuideVariant and fetchEvidence instead return an Observable, and of these only
 * fetchEvidence passes through RxSchedulers.applySchedulers. The single service is built once,
 * from CommonApplication.appContext, when getInstance is first called.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.CommonUtdResult;
import cn.sylatec.medicinehelper.common.model.DrugAction;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityResult;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilitySingleResult;
import cn.sylatec.medicinehelper.common.model.DrugGuideUpdate;
import cn.sylatec.medicinehelper.common.model.DrugInteractionResultItem;
import cn.sylatec.medicinehelper.common.model.DrugMedicareAndPrice;
import cn.sylatec.medicinehelper.common.model.EvidenceMedicineItem;
import cn.sylatec.medicinehelper.common.model.GuideFramerItem;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.MedicalExamCategoryItem;
import cn.sylatec.medicinehelper.common.model.MedicalExamListItem;
import cn.sylatec.medicinehelper.common.model.PackageToUpdate;
import cn.sylatec.medicinehelper.common.model.ProQuestionItem;
import cn.sylatec.medicinehelper.common.model.UTDItem;
import cn.sylatec.medicinehelper.common.model.UTDUserInfo;
import cn.sylatec.medicinehelper.common.model.UtdPricePolicy;
import cn.sylatec.medicinehelper.common.model.VersionIntro;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategoryDownloadInfo;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategoryUpdateInfo;
import cn.sylatec.medicinehelper.common.model.variant.GuideVariant;
import cn.sylatec.medicinehelper.common.network.ApiUrls.ServerType;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.V1Service;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import com.google.gson.JsonObject;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
/**
 * Singleton facade over V1Service on the TYPE_DRUGS_PRO server. Most replies come in CommonResults
 * and several UTD calls use CommonUtdResult. fetchUtdTopic and fetchJsonByKey hand the callback a
 * bare JsonObject.
 */
public class ProDrugApi extends BaseService {
    private V1Service proService;

    /**
     * Runs during the holder's class initialization, so CommonApplication.appContext must be set
     * before the first getInstance call.
     */
    private ProDrugApi() {
        this.init(CommonApplication.appContext);
    }

    public static ProDrugApi getInstance() {
        return ProDrugApi.ProDrugApiHolder.instance;
    }

    /**
     * Unlike the V1Service that DrugSearchApi builds for the same server type, this one gets no
     * extra createRetrofit arguments; calling init again replaces it for every later call.
     */
    public void init(Context context) {
        this.proService = RetrofitProvider.createRetrofit(context, ServerType.TYPE_DRUGS_PRO).create(V1Service.class);
    }

    /**
     * Delegates to getBaseConstants and reads the reply as CommonResults of ActivePro.
     */
    public Disposable fetchActivePro(ResultCallback<CommonResults<ActivePro>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getBaseConstants(), callback);
    }

    public Disposable fetchGuideUpdate(ResultCallback<CommonResults<DrugGuideUpdate>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getRenewMsg(), callback);
    }

    /**
     * fetchPackage asks getPackageUpdateStatus by device id alone, while fetchPackageByIds calls
     * submitPackageUpdateNotice with product, package and device ids; both reply as CommonResults
     * of PackageToUpdate.
     */
    public Disposable fetchPackage(String deviceId, ResultCallback<CommonResults<PackageToUpdate>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getPackageUpdateStatus(deviceId), callback);
    }

    public Disposable fetchPackageByIds(String productId, String pkgExId, String devId, ResultCallback<CommonResults<PackageToUpdate>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.submitPackageUpdateNotice
                (productId, pkgExId, devId), callback);
    }

    /**
     * Passes the guide id to downloadGuide and reports the server's reply as a generic
     * CommonRstItem; no file handling happens here.
     */
    public Disposable fetchGuideDownload(String id, ResultCallback<CommonResults<CommonRstItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.downloadGuide(id), callback);
    }

    public Disposable fetchInteractions(String drugName, ResultCallback<CommonResults<DrugInteractionResultItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.queryDrugActions(drugName), callback);
    }

    /**
     * fetchCompatibility looks up by product id through getSingleDrugCompatibility, and
     * fetchReverseCompatibility looks up by drug name through getMultiDrugCompatibility; both
     * reply with DrugCompatibilityResult.
     */
    public Disposable fetchCompatibility(String productId, ResultCallback<CommonResults<DrugCompatibilityResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getSingleDrugCompatibility(productId), callback);
    }

    public Disposable fetchReverseCompatibility(String drugName, ResultCallback<CommonResults<DrugCompatibilityResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getMultiDrugCompatibility
                (drugName), callback);
    }

    /**
     * This method and the next two share DrugCompatibilitySingleResult as their reply type but
     * call getCompatibilitySolution by standard id, getCompatibilityYSite by product name and
     * getCompatibilityAdmix by drug name.
     */
    public Disposable fetchSingleCompatibility(String standardId, ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCompatibilitySolution
                (standardId), callback);
    }

    public Disposable fetchCompatibilityYSite(String productName, ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCompatibilityYSite(productName), callback);
    }

    public Disposable fetchCompatibilityAdmix(String drugName, ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCompatibilityAdmix(drugName), callback);
    }

    /**
     * The payload stays a generic JsonObject inside CommonResults, so callers read its fields by
     * name.
     */
    public Disposable fetchUserGuide(String type, String drugId, ResultCallback<CommonResults<JsonObject>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getInnSimpleData(type, drugId), callback);
    }

    public Disposable fetchFramer(ResultCallback<CommonResults<GuideFramerItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getGuideShowList(), callback);
    }

    /**
     * Returned without RxSchedulers, so the subscriber picks the threads, and no request is made
     * until it subscribes; the three ints go to selectGuidesWithCondition in the order given.
     */
    public Observable<CommonResults<GuideItem>> fetchGuideList(int current, int subId, int searchNo) {
        return this.proService.selectGuidesWithCondition(current, subId, searchNo);
    }

    /**
     * Arguments go to searchGuidesByDisease in the order size, code, subId, all as strings.
     */
    public Disposable fetchGuideDetail(String size, String code, String subId, ResultCallback<CommonResults<GuideItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.searchGuidesByDisease(size, code, subId), callback);
    }

    /**
     * keyword and sId reach getExamCategories exactly as given, with no trimming or empty check
     * here.
     */
    public Disposable fetchExamCategory(String keyword, String sId, ResultCallback<CommonResults<MedicalExamCategoryItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getExamCategories(keyword, sId), callback);
    }

    /**
     * fetchExamList and fetchExamListPage both reply with MedicalExamListItem but call different
     * endpoints, getExamItemsByCategory and searchExamItems, with the same kind of string id.
     */
    public Disposable fetchExamList(String id, ResultCallback<CommonResults<MedicalExamListItem>> listCallback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getExamItemsByCategory(id), listCallback);
    }

    /**
     * Exam detail arrives as a JsonObject inside CommonResults, not as a typed model.
     */
    public Disposable fetchExamJson(String examId, ResultCallback<CommonResults<JsonObject>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getExamItemDetail(examId), callback);
    }

    public Disposable fetchExamListPage(String id, ResultCallback<CommonResults<MedicalExamListItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.searchExamItems(id), callback);
    }

    public Observable<CommonResults<EvidenceMedicineItem>> fetchEvidence(String evidenceId) {
        return RxSchedulers.applySchedulers(this.proService.searchEvidenceMedicine(evidenceId));
    }

    public Disposable fetchProQuestion(String id, ResultCallback<CommonResults<ProQuestionItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getProQuestion(id), callback);
    }

    public Disposable fetchVersionIntro(ResultCallback<CommonResults<VersionIntro>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getVersionList(), callback);
    }

    /**
     * Like fetchGuideList, returned without schedulers; the four strings go to listNewGuides in
     * the order id, value, title, uuid.
     */
    public Observable<CommonResults<GuideVariant>> fetchGuideVariant(String id, String value, String title, String uuid) {
        return this.proService.listNewGuides(id, value, title, uuid);
    }

    /**
     * Reads DrugAction data by id through getDrugActions, which differs from fetchInteractions,
     * which queries queryDrugActions by drug name.
     */
    public Disposable fetchDrugAction(String id, ResultCallback<CommonResults<DrugAction>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getDrugActions(id), callback);
    }

    /**
     * fetchUtdItems, fetchUtdUserInfo, fetchPricePolicy and fetchUtdMessage reply in CommonUtdResult
     * rather than CommonResults.
     */
    public Disposable fetchUtdItems(String id, String keyword, String subId, ResultCallback<CommonUtdResult<UTDItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.searchUtdItems(id, keyword,
                subId), callback);
    }

    public Disposable fetchUtdUserInfo(String keyword, String subId, ResultCallback<CommonUtdResult<UTDUserInfo>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdUserInfo(keyword,
                subId), callback);
    }

    /**
     * Although it calls getUtdPurchaseMsg, the reply is wrapped in CommonResults, not the
     * CommonUtdResult used by the other UTD calls.
     */
    public Disposable fetchJsonAll(ResultCallback<CommonResults<JsonObject>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdPurchaseMsg(), callback);
    }

    /**
     * fetchDownloadInfo takes no arguments, and fetchUpdateInfo asks getPolymerizationUpdateStatus
     * with one id; they reply with the download and update info models from exdbdownloadinfo.
     */
    public Disposable fetchDownloadInfo(ResultCallback<CommonResults<DrugCategoryDownloadInfo>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCategoryDownloadUrls(), callback);
    }

    public Disposable fetchUpdateInfo(String id, ResultCallback<CommonResults<DrugCategoryUpdateInfo>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getPolymerizationUpdateStatus(id), callback);
    }

    /**
     * The callback gets the bare JsonObject from getUtdTopic, with no CommonResults or CommonUtdResult
     * wrapper.
     */
    public Disposable fetchUtdTopic(String id, String keyword, ResultCallback<JsonObject> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdTopic(id, keyword),
                callback);
    }

    public Disposable fetchPricePolicy(String id, ResultCallback<CommonUtdResult<UtdPricePolicy>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdPricePolicy(id), callback);
    }

    /**
     * The message body stays a generic JsonObject, but unlike fetchUtdTopic and fetchJsonByKey it
     * is still wrapped in CommonUtdResult.
     */
    public Disposable fetchUtdMessage(String id, ResultCallback<CommonUtdResult<JsonObject>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdMessage(id), callback);
    }

    /**
     * Like fetchUtdTopic, this delivers the bare JsonObject without a result wrapper.
     */
    public Disposable fetchJsonByKey(String id, ResultCallback<JsonObject> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdRawResponse(id),
                callback);
    }

    /**
     * Asks getMedicareAndPrice by product id and replies with DrugMedicareAndPrice.
     */
    public Disposable fetchMedicareAndPrice(String productId, ResultCallback<CommonResults<DrugMedicareAndPrice>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getMedicareAndPrice(productId), callback);
    }

    /**
     * JVM class initialization runs the private constructor once, on the first getInstance call,
     * and every later call returns that same object.
     */
    private static class ProDrugApiHolder {
        private static final ProDrugApi instance = new ProDrugApi();
    }
}
