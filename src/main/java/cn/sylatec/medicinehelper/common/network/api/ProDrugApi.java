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

import com.google.gson.o;

import io.a.b.b_2;
import io.a.l;

/**
 * Singleton facade over V1Service on the TYPE_DRUGS_PRO server. Most replies come in CommonResults
 * and several UTD calls use CommonUtdResult. fetchJsonPair and fetchJsonByKey hand the callback a
 * bare o.
 */
public class ProDrugApi extends BaseService {
    private V1Service proService;

    /**
     * Depends on CommonApplication.appContext being set before the first getInstance call.
     */
    private ProDrugApi() {
        this.init(CommonApplication.appContext);
    }

    public static ProDrugApi getInstance() {
        return ProDrugApi.ProDrugApiHolder.instance;
    }

    /**
     * Built from only the context and server type. DrugSearchApi builds its own V1Service with
     * extra createRetrofit arguments, so the two do not share a Retrofit.
     */
    public void init(Context context) {
        this.proService = RetrofitProvider.createRetrofit(context, ServerType.TYPE_DRUGS_PRO).create(V1Service.class);
    }

    public b_2 fetchActivePro(ResultCallback<CommonResults<ActivePro>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getBaseConstants(), callback);
    }

    public b_2 fetchGuideUpdate(ResultCallback<CommonResults<DrugGuideUpdate>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getRenewMsg(), callback);
    }

    public b_2 fetchPackage(String deviceId, ResultCallback<CommonResults<PackageToUpdate>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getPackageUpdateStatus(deviceId), callback);
    }

    public b_2 fetchPackageByIds(String productId, String pkgExId, String devId, ResultCallback<CommonResults<PackageToUpdate>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.submitPackageUpdateNotice
                (productId, pkgExId, devId), callback);
    }

    /**
     * Forwards to downloadGuide; the method name does not say which endpoint runs.
     */
    public b_2 fetchCommonResult(String id, ResultCallback<CommonResults<CommonRstItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.downloadGuide(id), callback);
    }

    public b_2 fetchInteractions(String drugName, ResultCallback<CommonResults<DrugInteractionResultItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.queryDrugActions(drugName), callback);
    }

    public b_2 fetchCompatibility(String productId, ResultCallback<CommonResults<DrugCompatibilityResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getSingleDrugCompatibility(productId), callback);
    }

    public b_2 fetchReverseCompatibility(String drugName, ResultCallback<CommonResults<DrugCompatibilityResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getMultiDrugCompatibility
                (drugName), callback);
    }

    public b_2 fetchSingleCompatibility(String standardId, ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCompatibilitySolution
                (standardId), callback);
    }

    /**
     * Calls getCompatibilityYSite. fetchSingleCompatibilityById below takes a drug name and calls
     * getCompatibilityAdmix, so go by the service call, not the method name.
     */
    public b_2 fetchSingleCompatibilityByName(String productName, ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCompatibilityYSite(productName), callback);
    }

    public b_2 fetchSingleCompatibilityById(String drugName, ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCompatibilityAdmix(drugName), callback);
    }

    public b_2 fetchUserGuide(String type, String drugId, ResultCallback<CommonResults<o>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getInnSimpleData(type, drugId), callback);
    }

    public b_2 fetchFramer(ResultCallback<CommonResults<GuideFramerItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getGuideShowList(), callback);
    }

    /**
     * Returns the raw service stream with no scheduler and no subscription. The argument order
     * current, subId, searchNo must match selectGuidesWithCondition.
     */
    public l<CommonResults<GuideItem>> fetchGuideList(int current, int subId, int searchNo) {
        return this.proService.selectGuidesWithCondition(current, subId, searchNo);
    }

    public b_2 fetchGuideDetail(String size, String code, String subId, ResultCallback<CommonResults<GuideItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.searchGuidesByDisease(size, code, subId), callback);
    }

    public b_2 fetchExamCategory(String keyword, String sId, ResultCallback<CommonResults<MedicalExamCategoryItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getExamCategories(keyword, sId), callback);
    }

    public b_2 fetchExamList(String id, ResultCallback<CommonResults<MedicalExamListItem>> listCallback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getExamItemsByCategory(id), listCallback);
    }

    public b_2 fetchExamJson(String examId, ResultCallback<CommonResults<o>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getExamItemDetail(examId), callback);
    }

    public b_2 fetchExamListPage(String id, ResultCallback<CommonResults<MedicalExamListItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.searchExamItems(id), callback);
    }

    /**
     * Schedulers are applied, but nothing subscribes. The stream stays idle until the caller
     * subscribes.
     */
    public l<CommonResults<EvidenceMedicineItem>> fetchEvidence(String evidenceId) {
        return RxSchedulers.applySchedulers(this.proService.searchEvidenceMedicine(evidenceId));
    }

    public b_2 fetchProQuestion(String id, ResultCallback<CommonResults<ProQuestionItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getProQuestion(id), callback);
    }

    public b_2 fetchVersionIntro(ResultCallback<CommonResults<VersionIntro>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getVersionList(), callback);
    }

    /**
     * Like fetchGuideList, this returns the raw stream, so the caller must pick threads and
     * subscribe.
     */
    public l<CommonResults<GuideVariant>> fetchGuideVariant(String id, String value, String title, String uuid) {
        return this.proService.listNewGuides(id, value, title, uuid);
    }

    public b_2 fetchDrugAction(String id, ResultCallback<CommonResults<DrugAction>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getDrugActions(id), callback);
    }

    /**
     * fetchUtdItems, fetchUtdUserInfo, fetchPricePolicy and fetchUtdJson reply in CommonUtdResult
     * rather than CommonResults.
     */
    public b_2 fetchUtdItems(String id, String keyword, String subId, ResultCallback<CommonUtdResult<UTDItem>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.searchUtdItems(id, keyword,
                subId), callback);
    }

    public b_2 fetchUtdUserInfo(String keyword, String subId, ResultCallback<CommonUtdResult<UTDUserInfo>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdUserInfo(keyword,
                subId), callback);
    }

    /**
     * getUtdPurchaseMsg replies in CommonResults, not in CommonUtdResult like most UTD calls here.
     */
    public b_2 fetchJsonAll(ResultCallback<CommonResults<o>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdPurchaseMsg(), callback);
    }

    public b_2 fetchDownloadInfo(ResultCallback<CommonResults<DrugCategoryDownloadInfo>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getCategoryDownloadUrls(), callback);
    }

    public b_2 fetchUpdateInfo(String id, ResultCallback<CommonResults<DrugCategoryUpdateInfo>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getPolymerizationUpdateStatus(id), callback);
    }

    /**
     * The callback gets the bare o from getUtdTopic, with no CommonResults or CommonUtdResult
     * wrapper.
     */
    public b_2 fetchJsonPair(String id, String keyword, ResultCallback<o> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdTopic(id, keyword),
                callback);
    }

    public b_2 fetchPricePolicy(String id, ResultCallback<CommonUtdResult<UtdPricePolicy>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdPricePolicy(id), callback);
    }

    public b_2 fetchUtdJson(String id, ResultCallback<CommonUtdResult<o>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdMessage(id), callback);
    }

    /**
     * Like fetchJsonPair, this delivers the bare o without a result wrapper.
     */
    public b_2 fetchJsonByKey(String id, ResultCallback<o> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getUtdRawResponse(id),
                callback);
    }

    public b_2 fetchMedicareAndPrice(String productId, ResultCallback<CommonResults<DrugMedicareAndPrice>> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.proService.getMedicareAndPrice(productId), callback);
    }

    /**
     * Holder idiom: created once, lazily and thread-safely, on the first getInstance call.
     */
    private static class ProDrugApiHolder {
        private static final ProDrugApi instance = new ProDrugApi();
    }
}
