/*
 * Declares the Retrofit endpoints for article comments, likes and shares, tag lookup, tag-based
 * and keyword article lists, article groups and special ads. Each method returns an RxJava
 * Observable of the converted body, and many return raw JsonObject, leaving field extraction to
 * callers. Every parameter is a String, so a null argument drops that query or form value instead
 * of sending it, and paging always goes out under the keys pge and limit.
 */
package cn.sylatec.medicinehelper.common.network.api2;

import cn.sylatec.medicinehelper.common.model.CmsAdResult;
import cn.sylatec.medicinehelper.common.model.CommonRspMsg;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.model.TopicListResponse;

import com.google.gson.JsonObject;
import io.reactivex.Observable;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface ArticleService {
    /**
     * A form-encoded PUT where each non-null argument becomes one body field; listMarkedComments
     * takes the same identify key as a query value.
     */
    @PUT("comment/submit")
    @FormUrlEncoded
    Observable<JsonObject> submitComment(@Field("identify") String identify, @Field("site") String site, @Field("username") String username, @Field("title") String title,@Field("cid") String cid, @Field("content") String content);

    /**
     * Posts only the comment id and returns raw JSON.
     */
    @PUT("comment/dig")
    @FormUrlEncoded
    Observable<JsonObject> digComment(@Field("id")
                    String id);

    /**
     * Same shape as digComment, sent to the bury path.
     */
    @PUT("comment/bury")
    @FormUrlEncoded
    Observable<JsonObject> buryComment(@Field("id")
                      String id);

    /**
     * Three query values, any of which is dropped when null.
     */
    @GET("tag/tagname?")
    Observable<CommonRspMsg> getTagByName(@Query("username")
                                 String username, @Query("type")
                                 String type, @Query("name")
                                 String name);

    @PUT("like-share/share/article")
    @FormUrlEncoded
    Observable<JsonObject> shareArticle(@Field("id")
                       String id, @Field("type")
                       String type);

    /**
     * The Java parameter page is sent under the key pge.
     */
    @GET("comment/list/mark")
    Observable<JsonObject> listMarkedComments(@Query("identify")
                             String identify, @Query("pge")
                             String page, @Query("limit")
                             String limit);

    /**
     * The four article/list/tags methods hit the same GET and differ only in the query keys they
     * add; this one sends no username, from or topImgLimit.
     */
    @GET("article/list/tags")
    Observable<NewsListResponse> listArticlesByTags(@Query("pge")
                                                 String page, @Query("limit")
                                                 String limit, @Query("tags")
                                                 String tags, @Query("mtags")
                                                 String mtags);
    
    /**
     * Adds username and from to the basic tag listing.
     */
    @GET("article/list/tags")
    Observable<NewsListResponse> listArticlesByTagsForUser(@Query("username")
                                               String username, @Query("pge")
                                               String page, @Query("limit")
                                               String limit, @Query("tags")
                                               String tags, @Query("from")
                                               String from, @Query("mtags")
                                               String mtags);

    /**
     * Adds from and topImgLimit; passing null for topImgLimit makes the request match the basic
     * listing plus from.
     */
    @GET("article/list/tags")
    Observable<NewsListResponse> listArticlesByTagsWithTopImg(@Query("pge")
                                                 String page, @Query("limit")
                                                 String limit, @Query("tags")
                                                 String tags, @Query("from")
                                                 String from, @Query("mtags")
                                                 String mtags, @Query("topImgLimit")
                                                 String topImgLimit);

    /**
     * Adds specialArticle on top of the top-image variant.
     */
    @GET("article/list/tags")
    Observable<NewsListResponse> listSpecialArticlesByTags(@Query("pge")
                                                  String page, @Query("limit")
                                                  String limit, @Query("specialArticle")
                                                  String specialArticle, @Query("tags")
                                                  String tags, @Query("from")
                                                  String from, @Query("mtags")
                                                  String mtags, @Query("topImgLimit")
                                                  String topImgLimit);

    @GET("article/search")
    Observable<NewsListResponse> searchArticles(@Query("keyword") String keyword, @Query("pge") String page, @Query("limit") String limit);

    /**
     * tagId selects the group, while pge and limit page through it.
     */
    @GET("article/articleGroup")
    Observable<TopicListResponse> getArticleGroup(@Query("pge")
                                         String page, @Query("limit")
                                         String limit, @Query("tagId")
                                         String tagId);

    @GET("special/articleGroupDetail")
    Observable<JsonObject> getArticleGroupDetail(@Query("tagId")
                                String tagId);

    /**
     * A DELETE with all identifiers as query values, the same keys likeArticle sends as form
     * fields except bv.
     */
    @DELETE("like-shareV2/unlike?")
    Observable<JsonObject> unlikeArticle(@Query("username")
                       String username, @Query("id")
                       String id, @Query("plat")
                       String plat, @Query("type")
                       String type, @Query("ctype")
                       String ctype);

    @PUT("like-shareV2/like")
    @FormUrlEncoded
    Observable<JsonObject> likeArticle(@Field("bv")
                      String bv, @Field("id")
                      String id, @Field("type")
                      String type, @Field("plat")
                      String plat, @Field("username")
                      String username, @Field("ctype")
                      String ctype);

    /**
     * Returns liked articles as a NewsListResponse, the type the tag listings also use.
     */
    @GET("like-shareV2/like/list/article?")
    Observable<NewsListResponse> listLikedArticles(@Query("username")
                                              String username, @Query("plat")
                                              String plat, @Query("ctype")
                                              String ctype, @Query("pge")
                                              String page, @Query("limit")
                                              String limit, @Query("from")
                                              String from);

    /**
     * The referrer value is sent under the key reffer, and the article comes back as raw JSON.
     */
    @GET("article?")
    Observable<JsonObject> getArticleDetail(@Query("username") String userName, @Query("id") String id, @Query("reffer") String reffer);

    /**
     * departId is an optional query value.
     */
    @GET("app/specialAd/list")
    Observable<CmsAdResult> getSpecialAds(@Query("departId") String departId);
}
