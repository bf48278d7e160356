/*
 * Declares the Retrofit endpoints under the app/ path for drug search and details, instruction
 * claims, error reports, infection and pathogen lookup, user missions, payment, messages,
 * favorites and feedback. Retrofit builds the implementation from these annotations, so each
 * method turns its arguments into one HTTP request and hands back an RxJava Observable carrying
 * the converted response body. The paths are relative, so they resolve against the base URL of the
 * Retrofit instance, which Retrofit requires to end with a slash. The interface itself holds no
 * state.
 */
package cn.sylatec.medicinehelper.common.network.api2;

import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.ActivityAdverBean;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.DrugDetailItem;
import cn.sylatec.medicinehelper.common.model.DrugSchRsp;
import cn.sylatec.medicinehelper.common.model.DrugSimpleBeanNet;
import cn.sylatec.medicinehelper.common.model.FavoriteItem;
import cn.sylatec.medicinehelper.common.model.HttpStatus;
import cn.sylatec.medicinehelper.common.model.InfectionCompleted;
import cn.sylatec.medicinehelper.common.model.InfectionDetail;
import cn.sylatec.medicinehelper.common.model.InfectionGroupCompleted;
import cn.sylatec.medicinehelper.common.model.InfectionSelect;
import cn.sylatec.medicinehelper.common.model.Init;
import cn.sylatec.medicinehelper.common.model.MainSearchItem;
import cn.sylatec.medicinehelper.common.model.MessageBean;
import cn.sylatec.medicinehelper.common.model.PathogenDetail;
import cn.sylatec.medicinehelper.common.model.PathogenSelect;
import cn.sylatec.medicinehelper.common.model.PrepayOrder;
import cn.sylatec.medicinehelper.common.model.ProOrderType;
import cn.sylatec.medicinehelper.common.model.QueryCompleteItem;
import cn.sylatec.medicinehelper.common.model.WarningNewsItem;
import cn.sylatec.medicinehelper.common.model.user.AuditStatus;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.model.user.InviteUserInfo;
import cn.sylatec.medicinehelper.common.model.user.RewardInfo;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean;
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean;

import com.google.gson.JsonObject;
import io.reactivex.Observable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppService {
    /**
     * The type fills the path segment, so searchDrugItems(2, "x", 1, 20, null) requests
     * app/drug/search/item/2?keyword=x&pageNum=1&pageSize=20; a null keyword or origId is dropped
     * from the query rather than sent empty.
     */
    @GET("app/drug/search/item/{type}")
    Observable<DataList<MainSearchItem>> searchDrugItems(@Path("type")
                                      int type, @Query("keyword")
                                      String keyword, @Query("pageNum")
                                      int pageNum, @Query("pageSize")
                                      int pageSize, @Query("origid")
                                      String origId);

    /**
     * Shares its endpoint with getDrugDetails; this form sends id and category as text, sends no
     * hasMedicare field, and reads the body as a DataList of DrugDetailItem.
     */
    @POST("app/drug/details")
    @FormUrlEncoded
    Observable<DataList<DrugDetailItem>> getDrugDetailItems(@Field("id")
                                               String id, @Field("category")
                                               String category, @Field("vsNames")
                                               String vsNames);

    /**
     * Same POST as getDrugDetailItems, but with a numeric id and category and an extra hasMedicare
     * flag; the primitives are always written to the form, and only a null vsNames is left out.
     */
    @POST("app/drug/details")
    @FormUrlEncoded
    Observable<DrugSimpleBeanNet> getDrugDetails(@Field("id")
                                   long id, @Field("category")
                                   int category, @Field("hasMedicare")
                                   int hasMedicare, @Field("vsNames")
                                   String vsNames);

    /**
     * Every field is a String, so paging and ids are formatted by the caller; any field passed as
     * null is omitted from the form body, which lets one method serve searches that set only some
     * of the filters.
     */
    @POST("app/search/drug/info")
    @FormUrlEncoded
    Observable<DrugSchRsp> searchDrugInfo(@Field("category")
                                          String category, @Field("type")
                                          String type, @Field("cateId")
                                          String cateId, @Field("componentId")
                                          String componentId, @Field("routeId")
                                          String routeId, @Field("keywords")
                                          String keywords, @Field("page")
                                          String page);

    /**
     * innId and dosageForm are path segments, so a null for either makes Retrofit throw before any
     * request is sent, and characters such as a slash are percent-encoded so that each value stays
     * inside its own segment.
     */
    @GET("app/drug/search/item/innDosage2Drug/{innId}/{dosageForm}")
    Observable<DataList<MainSearchItem>> getDrugsByInnDosage(@Path("innId")
                                                String innId, @Path("dosageForm")
                                                String dosageForm, @Query("pageNum")
                                                String pageNum, @Query("pageSize")
                                                String pageSize);
    /**
     * Reads the body as a bare list of completions, not as a DataList page.
     */
    @GET("app/drug/search/item/main")
    Observable<List<QueryCompleteItem>> searchMainDrugs(@Query("keyword") String keyword);

    /**
     * The body is read as an array of ints; the long drug id goes into the query string.
     */
    @GET("app/drug/drugtag/info")
    Observable<int[]> getDrugTagInfo(@Query("drugId")
                            long drugId);

    @GET("app/drug/claiminstruction/claim/resource")
    Observable<RewardInfo> getClaimResource();

    /**
     * status picks the list through the path; pageNum and pageSize are ints, so both are always
     * present in the query.
     */
    @GET("app/drug/claiminstruction/myclaimlist/{status}")
    Observable<DataList<DrugTaskBean>> getMyClaimList(@Path("status") int status, @Query("pageNum")
                                    int pageNum, @Query("pageSize")
                                    int pageSize);

    /**
     * A PUT with no form fields; the raw JSON reply is left for the caller to inspect.
     */
    @PUT("app/drug/claiminstruction/claim/read/{id}")
    Observable<JsonObject> markClaimRead(@Path("id") int id);

    /**
     * Unlike getMyClaimList, the path is fixed and the filter is a name query value, which is
     * omitted when null.
     */
    @GET("app/drug/claiminstruction/claimlist")
    Observable<DataList<DrugTaskBean>> getDrugClaimList(@Query("name") String name, @Query("pageNum")
                                    int pageNum, @Query("pageSize")
                                    int pageSize);

    @GET("app/drug/claiminstruction/claim/audit/flag")
    Observable<AuditStatus> getClaimAuditFlag();

    /**
     * The id goes into the path and claim into the query string of the PUT, so no form body is
     * built.
     */
    @PUT("app/drug/claiminstruction/claim/{id}")
    Observable<JsonObject> claimInstruction(@Path("id") int id, @Query("claim")
                                       String claim);

    /**
     * All four values travel as form fields; passing null for one omits that field.
     */
    @POST("app/drugErrorCorrection/new")
    @FormUrlEncoded
    Observable<HttpStatus> submitDrugErrorCorrection(@Field("type") String type,
                                                   @Field("drugId") String drugId, @Field("content") String content, @Field("fieldName")
                                                   String fieldName);

    @POST("app/drug/clinical/pathway/download")
    @FormUrlEncoded
    Observable<ArrayList<CommonRstItem>> downloadClinicalPathway(@Field("pathwayId")
                                                    String pathwayId, @Field("category")
                                                    String category);

    /**
     * type, infoId and platCode are ints, so each is always written to the form as its decimal
     * text.
     */
    @POST("app/share/track")
    @FormUrlEncoded
    Observable<JsonObject> trackShare(@Field("type")
            int type, @Field("infoId")
            int infoId, @Field("platCode")
            int platCode);

    /**
     * since and extra are longs and always sent; a null extraVersion is dropped from the form.
     */
    @POST("app/user/init")
    @FormUrlEncoded
    Observable<Init> initUser(@Field("since")
                                  long since, @Field("extra")
                                  long extra, @Field("extraVersion")
                                  String extraVersion);

    @GET("app/search/im/completedGroup")
    Observable<InfectionGroupCompleted> getCompletedInfectionGroup(@Query("keyword")
                                                                    String keyword);

    /**
     * Paging arguments here are Strings, so a null pageNum or pageSize is simply left out of the
     * query.
     */
    @GET("app/search/im/inn2disease/{innId}")
    Observable<DataList<InfectionCompleted>> getInfectionsByInn(@Path("innId")
                                                                    String innId, @Query("pageNum")
                                                                    String pageNum, @Query("pageSize")
                                                                    String pageSize);

    /**
     * Both type and id are path segments and must not be null; innId is an optional query filter.
     */
    @GET("app/search/im/select/{type}/{id}")
    Observable<DataList<InfectionSelect>> selectInfections(@Path("type")
                                                              String type, @Path("id")
                                                              String id, @Query("innId")
                                                              String innId, @Query("pageNum")
                                                              String pageNum, @Query("pageSize")
                                                              String pageSize);

    /**
     * The pathogen id is a path segment and must not be null; paging is optional.
     */
    @GET("app/search/im/select/pathogen/{id}")
    Observable<DataList<PathogenSelect>> selectPathogens(@Path("id")
                                                                String id, @Query("pageNum")
                                                                String pageNum, @Query("pageSize")
                                                                String pageSize);

    @GET("app/search/im/detail/{id}")
    Observable<InfectionDetail> getInfectionDetail(@Path("id")
                                                                String id);


    @GET("app/user/adpos/detail")
    Observable<ActivityAdverBean> getAdPosition();

    @GET("app/search/im/detail/pathogens/{id}")
    Observable<PathogenDetail> getPathogenDetail(@Path("id") String id);

    /**
     * Daily and new mission lists arrive as plain lists of TaskBean rather than DataList pages.
     */
    @GET("app/user/mission/daily/list")
    Observable<List<TaskBean>> getDailyTasks();

    @GET("app/user/mission/new/list")
    Observable<List<TaskBean>> getNewTasks();

    /**
     * A POST with no parameters, so Retrofit sends an empty request body.
     */
    @POST("app/user/mission/sign/new")
    Observable<SignBean> signIn();

    /**
     * All three order values go into the query string of a GET; a null one is dropped.
     */
    @GET("app/user/pay/unifiedOrder")
    Observable<PrepayOrder> createPrepayOrder(@Query("orderType") String orderType, @Query("channel") String channel, @Query("recordKey") String recordKey);

    @GET("app/user/pay/proOrderTypeList")
    Observable<List<ProOrderType>> getProOrderTypes();

    @GET("app/user/pro/stat")
    Observable<ActivePro> getProStat();

    /**
     * The operate value is in the query string, so the POST itself carries an empty body.
     */
    @POST("app/user/pro/withhold")
    Observable<JsonObject> withholdPro(@Query("operate")
                     String operate);

    /**
     * Takes no arguments and sends an empty POST body.
     */
    @POST("app/user/message/mark")
    Observable<JsonObject> markMessagesRead();

    /**
     * Pages with page and limit, unlike the pageNum and pageSize keys of the drug endpoints; both
     * ints are always sent.
     */
    @POST("app/user/message/history")
    Observable<DataList<MessageBean>> getMessageHistory(@Query("page")
                                              int page, @Query("limit")
                                              int limit);

    @GET("app/user/collector/{type}")
    Observable<List<FavoriteItem>> getFavorites(@Path("type")
                                                        String type);

    /**
     * add and delete are single String form fields, unlike the repeated add[] fields in
     * GuideService.syncSubscription; a null one is omitted.
     */
    @POST("app/user/collector/integrated/{type}")
    @FormUrlEncoded
    Observable<JsonObject> updateIntegratedCollector(@Path("type")
                                                             String type, @Field("add")
                                                             String add, @Field("delete")
                                                             String delete);

    @GET("app/si/detail/{id}")
    Observable<JsonObject> getSiDetail(@Path("id") String id);

    /**
     * infoIds travels in the query string, so the POST carries an empty body.
     */
    @POST("app/info/batchInfo")
    Observable<ArrayList<WarningNewsItem>> getBatchInfo(@Query("infoIds")
                                             String infoIds);

    @GET("app/user/invitation/inviteeInit")
    Observable<InviteUserInfo> getInviteeInit(@Query("userName")
                                                    String userName);

    /**
     * The name is a query value of a POST with an empty body.
     */
    @POST("app/feedback/drug")
    Observable<JsonObject> submitDrugFeedback(@Query("name")
                                         String name);
}
