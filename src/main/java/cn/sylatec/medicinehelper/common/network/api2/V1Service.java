/*
 * Declares the Retrofit endpoints under v1.0 for drug interactions and compatibility, drug
 * actions, medicare and price, disease details, guides, package update checks, medical exam items,
 * version notes, base constants and the UTD message proxy. Every call outside the getMsg group
 * wraps its payload in CommonResults; the getMsg calls use CommonUtdResult or raw JsonObject
 * instead. The six getMsg methods share one endpoint and differ only in the query keys they add
 * beside url and in how the body is converted, so picking the method picks the response type.
 */
package cn.sylatec.medicinehelper.common.network.api2;

import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.CommonUtdResult;
import cn.sylatec.medicinehelper.common.model.DiseaseMainData;
import cn.sylatec.medicinehelper.common.model.DiseaseOtherData;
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

import com.google.gson.JsonObject;
import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V1Service {

    /**
     * ids is the only form field, so a null argument leaves an empty form body.
     */
    @POST("v1.0/action/query")
    @FormUrlEncoded
    Observable<CommonResults<DrugInteractionResultItem>> queryDrugActions(@Field("ids")
                                                                             String ids);

    /**
     * Takes no arguments and reads the body as CommonResults of DrugGuideUpdate.
     */
    @GET("v1.0/base/renewMsg")
    Observable<CommonResults<DrugGuideUpdate>> getRenewMsg();

    @GET("v1.0/base/msg/utd-purchase-msg")
    Observable<CommonResults<JsonObject>> getUtdPurchaseMsg();

    /**
     * The single check takes one innId and the multi check innIds, each as one form value, and
     * both are read as DrugCompatibilityResult.
     */
    @FormUrlEncoded
    @POST("v1.0/drug/compatibility/single")
    Observable<CommonResults<DrugCompatibilityResult>> getSingleDrugCompatibility(@Field("innId")
                                                                         String innId);

    /**
     * The three detail calls differ only in the path segment admix, solution or ysite; each puts
     * the compatibility id into the path, so it must not be null, and POSTs an empty body.
     */
    @POST("v1.0/drug/compatibility/detail/admix/{id}")
    Observable<CommonResults<DrugCompatibilitySingleResult>> getCompatibilityAdmix(@Path("id")
                                                                              String compatId);

    @POST("v1.0/drug/compatibility/detail/solution/{id}")
    Observable<CommonResults<DrugCompatibilitySingleResult>> getCompatibilitySolution(@Path("id")
                                                                                 String compatId);

    @POST("v1.0/drug/compatibility/detail/ysite/{id}")
    Observable<CommonResults<DrugCompatibilitySingleResult>> getCompatibilityYSite(@Path("id")
                                                                              String compatId);

    @FormUrlEncoded
    @POST("v1.0/drug/compatibility/multi")
    Observable<CommonResults<DrugCompatibilityResult>> getMultiDrugCompatibility(@Field("innIds")
                                                        String innIds);

    /**
     * innNames is sent as one query value.
     */
    @GET("v1.0/drug/drugAction")
    Observable<CommonResults<DrugAction>> getDrugActions(@Query("innNames")
                                                String innNames);

    @GET("v1.0/drug/medicareAndprice")
    Observable<CommonResults<DrugMedicareAndPrice>> getMedicareAndPrice(@Query("drugId") String drugId);

    /**
     * The disease id is sent under the query key diseaseId, matching getDiseaseOtherDetail.
     */
    @GET("v1.0/drug/disease/detail")
    Observable<CommonResults<DiseaseMainData>> getDiseaseDetail(@Query("diseaseId")
                                             String id);

    @GET("v1.0/drug/disease/detail/other")
    Observable<CommonResults<DiseaseOtherData>> getDiseaseOtherDetail(@Query("diseaseId")
                                                             String id);
    /**
     * A POST whose parameters sit in the query string, so the request body is empty.
     */
    @POST("v1.0/drug/inn/simple/data")
    Observable<CommonResults<JsonObject>> getInnSimpleData(@Query("innId")
                                         String innId, @Query("dataType") String dataType);
    @GET("v1.0/drug/inn/ebm/search")
    Observable<CommonResults<EvidenceMedicineItem>> searchEvidenceMedicine(@Query("searchWord")
                                                                  String searchWord);

    /**
     * All four values are Strings; a null orderType or normalId is dropped from the query.
     */
    @GET("v1.0/guide/new/list")
    Observable<CommonResults<GuideVariant>> listNewGuides(@Query("orderType")
                                                   String orderType, @Query("normalId")
                                                   String normalId, @Query("pageNum")
                                                   String pageNum, @Query("pageSize")
                                                   String pageSize);

    /**
     * The disease id fills the dis_id path segment, so it must not be null.
     */
    @GET("v1.0/guide/search/diseaseId/{dis_id}")
    Observable<CommonResults<GuideItem>> searchGuidesByDisease(@Path("dis_id")
                                                          String diseaseId, @Query("pageNum")
                                                          String pageNum, @Query("pageSize")
                                                          String pageSize);

    @GET("v1.0/guide/show_list_with_count")
    Observable<CommonResults<GuideFramerItem>> getGuideShowList();

    /**
     * id, type and orderbyType are ints, so all three are always in the query.
     */
    @GET("v1.0/guide/select_with_condtion")
    Observable<CommonResults<GuideItem>> selectGuidesWithCondition(@Query("id")
                                                            int id, @Query("type")
                                                            int type, @Query("orderbyType")
                                                            int orderbyType);

    /**
     * The single json query value is percent-encoded into the URL.
     */
    @GET("v1.0/pkg/update/status/polymerization")
    Observable<CommonResults<DrugCategoryUpdateInfo>> getPolymerizationUpdateStatus(@Query("json")
                                                           String json);

    /**
     * baseTimestamp is the only form field.
     */
    @FormUrlEncoded
    @POST("v1.0/pkg/update/status")
    Observable<CommonResults<PackageToUpdate>> getPackageUpdateStatus(@Field("baseTimestamp")
                                                String baseTimestamp);

    /**
     * result, pkgId and message go out as form fields, and the reply reuses the PackageToUpdate
     * type of getPackageUpdateStatus.
     */
    @FormUrlEncoded
    @POST("v1.0/pkg/update/notice")
    Observable<CommonResults<PackageToUpdate>> submitPackageUpdateNotice(@Field("result")
                                               String result, @Field("pkgId")
                                               String pkgId, @Field("message")
                                               String message);

    /**
     * The reply is CommonRstItem, the type AppService.downloadClinicalPathway returns as a list.
     */
    @FormUrlEncoded
    @POST("v1.0/guide/download")
    Observable<CommonResults<CommonRstItem>> downloadGuide(@Field("guideId")
                                                String guideId);

    /**
     * parentCategoryId and deep are query values, each omitted when null.
     */
    @GET("v1.0/test/category")
    Observable<CommonResults<MedicalExamCategoryItem>> getExamCategories(@Query("parentCategoryId")
                                                                String parentCategoryId, @Query("deep")
                                                                String deep);

    /**
     * The item detail comes back as raw JSON inside CommonResults.
     */
    @GET("v1.0/test/item/detail")
    Observable<CommonResults<JsonObject>> getExamItemDetail(@Query("itemId")
                                          String itemId);

    @GET("v1.0/test/item/list")
    Observable<CommonResults<MedicalExamListItem>> getExamItemsByCategory(@Query("categoryId")
                                                                 String categoryId);

    /**
     * searchWord is the only query value.
     */
    @GET("v1.0/test/item/search")
    Observable<CommonResults<MedicalExamListItem>> searchExamItems(@Query("searchWord")
                                                          String searchWord);

    @GET("v1.0/packing/categoryDownloadUrlList")
    Observable<CommonResults<DrugCategoryDownloadInfo>> getCategoryDownloadUrls();

    /**
     * url is sent as a percent-encoded query value with username beside it, and the reply converts
     * to CommonUtdResult of UTDUserInfo.
     */
    @GET("v1.0/utd/getMsg")
    Observable<CommonUtdResult<UTDUserInfo>> getUtdUserInfo(@Query("url")
                                  String url, @Query("username")
                                  String username);

    /**
     * Adds topicId to url and leaves the reply as raw JSON.
     */
    @GET("v1.0/utd/getMsg")
    Observable<JsonObject> getUtdTopic(@Query("url")
                           String url, @Query("topicId")
                           String topicId);

    /**
     * Adds searchTerm and a string page number to url.
     */
    @GET("v1.0/utd/getMsg")
    Observable<CommonUtdResult<UTDItem>> searchUtdItems(@Query("url")
                                                         String url, @Query("searchTerm")
                                                         String searchTerm, @Query("page")
                                                         String page);
    /**
     * This and the next two methods send the identical url-only request and differ only in
     * conversion: raw JsonObject here, UtdPricePolicy and JsonObject inside CommonUtdResult below.
     */
    @GET("v1.0/utd/getMsg")
    Observable<JsonObject> getUtdRawResponse(@Query("url")
                                                String url);

    @GET("v1.0/utd/getMsg")
    Observable<CommonUtdResult<UtdPricePolicy>> getUtdPricePolicy(@Query("url")
                                                                     String url);

    @GET("v1.0/utd/getMsg")
    Observable<CommonUtdResult<JsonObject>> getUtdMessage(@Query("url")
                                String url);

    /**
     * Takes no arguments and reads the version notes list.
     */
    @GET("v1.0/version/list")
    Observable<CommonResults<VersionIntro>> getVersionList();

    /**
     * Reads base constants into ActivePro, the type AppService.getProStat also returns.
     */
    @GET("v1.0/base/constants")
    Observable<CommonResults<ActivePro>> getBaseConstants();

    /**
     * msg fills the path, so getProQuestion("x") requests v1.0/base/msg/x; getUtdPurchaseMsg
     * instead fixes its message segment in the path.
     */
    @GET("v1.0/base/msg/{msg}")
    Observable<CommonResults<ProQuestionItem>> getProQuestion(@Path("msg") String msg);
}
