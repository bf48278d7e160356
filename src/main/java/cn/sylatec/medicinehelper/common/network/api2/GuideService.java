/*
 * Declares Retrofit endpoints for guide messages, subscription sync, sections, guide listing,
 * detail, search and drug-based recommendations. Each call returns an RxJava Observable of the
 * converted body; the POSTs that take parameters are form-encoded, and the two without parameters
 * send an empty body.
 */
package cn.sylatec.medicinehelper.common.network.api2;

import cn.sylatec.medicinehelper.common.model.CommonRspGuide;
import cn.sylatec.medicinehelper.common.model.CommonRspItem;
import cn.sylatec.medicinehelper.common.model.GuideCategoryBean;
import cn.sylatec.medicinehelper.common.model.GuideExpandRsp;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.MsgResults;
import cn.sylatec.medicinehelper.common.model.SubjectResponse;
import cn.sylatec.medicinehelper.common.model.SubjectSyncRsp;

import com.google.gson.JsonObject;
import io.reactivex.Observable;
import java.util.ArrayList;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GuideService {

    @POST("message/read")
    @FormUrlEncoded
    Observable<JsonObject> markMessageRead(@Field("messageId")
                          int msgId);

    /**
     * Each list element becomes its own repeated field, so addIds [3, 7] sends add[]=3 and add[]=7
     * with the brackets percent-encoded; null elements are skipped, and an empty or null list
     * sends no add[] at all.
     */
    @FormUrlEncoded
    @POST("sync-subscription")
    Observable<SubjectSyncRsp> syncSubscription(@Field("add[]")
                                                             ArrayList<Integer> addIds, @Field("delete[]")
                                                             ArrayList<Integer> deleteIds);

    @GET("info?")
    Observable<JsonObject> getInfo(@Query("infoId")
                                             String infoId);

    @POST("message/new")
    Observable<MsgResults> getNewMessages();

    @POST("section-list")
    Observable<SubjectResponse> getSectionList();

    /**
     * Shares guide-list with getGuideListByCategory; the same two fields are sent, but this method
     * reads the body as CommonRspGuide of GuideCategoryBean, the other as GuideItem.
     */
    @POST("guide-list")
    @FormUrlEncoded
    Observable<CommonRspGuide<GuideCategoryBean>> getGuideList(@Field("categoryId")
                                                                  String categoryId, @Field("page")
                                                                  String page);

    @POST("guide-list")
    @FormUrlEncoded
    Observable<CommonRspGuide<GuideItem>> getGuideListByCategory(@Field("page")
                                                                           String page, @Field("categoryId")
                                                                           String categoryId);

    /**
     * page, guideId and more are all form fields, each omitted when null.
     */
    @POST("guide-detail")
    @FormUrlEncoded
    Observable<GuideExpandRsp> getGuideDetail(@Field("page")
                                         String page, @Field("guideId")
                                         String guideId, @Field("more")
                                         String more);

    @POST("guide-simple")
    @FormUrlEncoded
    Observable<GuideItem> getGuideSimple(@Field("guideId") String guideId);

    @POST("guide-search")
    @FormUrlEncoded
    Observable<CommonRspGuide<GuideItem>> searchGuides(@Field("keyword")
                                                    String keyword, @Field("page")
                                                    String page);

    /**
     * drugId is the single form field; the reply is a CommonRspItem of GuideItem.
     */
    @POST("guide-recommend")
    @FormUrlEncoded
    Observable<CommonRspItem<GuideItem>> getRecommendedGuides(@Field("drugId")
                                                     String drugId);
}
