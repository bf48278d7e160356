/*
 * Singleton front for the article and CMS API: the private constructor builds an ArticleService
 * proxy from Retrofit for the TYPE_CMS server using CommonApplication.appContext. Most methods
 * hand the endpoint's Observable and a ResultCallback to RxSchedulers.subscribeWithSchedulers and
 * return the Disposable. fetchNewsList and fetchAds instead return the scheduled Observable, which
 * the caller must subscribe to. Many requests carry uid and token strings from the caller, which
 * this class passes through unchanged.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.CmsAdResult;
import cn.sylatec.medicinehelper.common.model.CommonRspMsg;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.model.TopicListResponse;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.ArticleService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import com.google.gson.JsonObject;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
public class NewsService extends BaseService {

    /**
     * Set by init and read by every request method, so a later init call redirects all requests
     * made after it.
     */
    private ArticleService api;

    /**
     * Runs on the first getInstance() call, so CommonApplication.appContext must already be set by
     * then.
     */
    private NewsService() {
        init(CommonApplication.appContext);
    }

    /**
     * The JVM creates the instance on the first getInstance call through class initialization,
     * which is thread-safe.
     */
    private static class Holder {
        private final static NewsService instance = new NewsService();
    }

    public static NewsService getInstance() {
        return Holder.instance;
    }

    /**
     * Uses the two-argument createRetrofit overload against the CMS server. It is public, so it
     * can rebuild the proxy with another context.
     */
    public void init(Context appContext) {
        api = RetrofitProvider.createRetrofit(appContext, ApiUrls.ServerType.TYPE_CMS)
                .create(ArticleService.class);
    }


    public Observable<NewsListResponse> fetchNewsList(String groupId, String page, String per,
            String userId, String token, String sign) {
        // Lists articles for tag groupId with userId, token and sign passed through; no request
        // starts until the caller subscribes.
        return RxSchedulers.applySchedulers(api.listArticlesByTagsForUser(groupId, page, per, userId,
                token, sign));
    }

    public Disposable subscribeNewsList(String id, String page, String per,
            String keyword, ResultCallback<NewsListResponse> callback) {
        // Lists articles for tag id by page, per and keyword, without user credentials.
        return RxSchedulers.subscribeWithSchedulers(api.listArticlesByTags(id, page, per, keyword),
                callback);
    }

    public Disposable getTagByName(String drugId, String uid, String token,
            ResultCallback<CommonRspMsg> callback) {
        // Passes drugId, uid and token to getTagByName; the reply is parsed as CommonRspMsg.
        return RxSchedulers.subscribeWithSchedulers(api.getTagByName(drugId, uid, token), callback);
    }

    public Disposable subscribeNewsListPaged(String tagId, String page, String per, String sort,
            String uid, String token, ResultCallback<NewsListResponse> callback) {
        // Adds sort and user credentials and calls listArticlesByTagsWithTopImg.
        return RxSchedulers.subscribeWithSchedulers(
                api.listArticlesByTagsWithTopImg(tagId, page, per, sort, uid, token), callback);
    }

    public Disposable subscribeNewsListFiltered(String groupCode, String keyword, String sort,
            String page, String per, String uid, String token,
            ResultCallback<NewsListResponse> callback) {
        // Lists special articles for groupCode, filtered by keyword and ordered by sort, with user
        // credentials.
        return RxSchedulers.subscribeWithSchedulers(
                api.listSpecialArticlesByTags(groupCode, keyword, sort, page, per, uid, token),
                callback);
    }

    public Disposable unlikeArticle(String uid, String token, String drugId,
            String status, String tagcode, ResultCallback<JsonObject> callback) {
        // Sends status for the item identified by drugId and tagcode through unlikeArticle.
        return RxSchedulers.subscribeWithSchedulers(
                api.unlikeArticle(uid, token, drugId, status, tagcode), callback);
    }

    public Disposable listLikedArticles(String page, String per, String orderby,
            String order, String uid, String token, ResultCallback<NewsListResponse> callback) {
        // Pages liked articles, with orderby and order passed through to control the sorting.
        return RxSchedulers.subscribeWithSchedulers(api.listLikedArticles(page, per, orderby, order
                , uid, token), callback);
    }

    public Disposable subscribeTopicList(String sort, String page, String per,
            ResultCallback<TopicListResponse> callback) {
        // Pages article groups by sort into a TopicListResponse.
        return RxSchedulers.subscribeWithSchedulers(api.getArticleGroup(sort, page, per), callback);
    }

    public Disposable getArticleGroupDetail(String id, ResultCallback<JsonObject> callback) {
        // Fetches one article group by id as raw JSON.
        return RxSchedulers.subscribeWithSchedulers(api.getArticleGroupDetail(id), callback);
    }

    public Disposable subscribeNewsListByTag(String page, String tagcode, String per,
            ResultCallback<NewsListResponse> callback) {
        // The parameter order page, tagcode, per is the same order that searchArticles takes.
        return RxSchedulers.subscribeWithSchedulers(api.searchArticles(page, tagcode, per),
                callback);
    }

    public Disposable getArticleDetail(String uid, String token, String tagcode,
            ResultCallback<JsonObject> callback) {
        // Fetches the article detail for tagcode with uid and token, as raw JSON.
        return RxSchedulers.subscribeWithSchedulers(api.getArticleDetail(uid, token, tagcode),
                callback);
    }

    public Disposable likeArticle(String uid, String token, String drugid, String type,
            String page, String per, ResultCallback<JsonObject> callback) {
        // Passes drugid, type, page and per to likeArticle along with the credentials.
        return RxSchedulers.subscribeWithSchedulers(
                api.likeArticle(uid, token, drugid, type, page, per), callback);
    }

    public Disposable listMarkedComments(String drugId, String page, String per,
            ResultCallback<JsonObject> callback) {
        // Pages the marked comments for drugId.
        return RxSchedulers.subscribeWithSchedulers(
                api.listMarkedComments(drugId, page, per), callback);
    }

    public Disposable submitComment(String content, String uid, String token,
            String drugid, String typeid, String tagcode, ResultCallback<JsonObject> callback) {
        // Posts content as a comment, with drugid, typeid and tagcode identifying the target.
        return RxSchedulers.subscribeWithSchedulers(
                api.submitComment(content, uid, token, drugid, typeid, tagcode), callback);
    }

    public Disposable digComment(String code, ResultCallback<JsonObject> callback) {
        // digComment and buryComment each take one string; they differ only in the endpoint they
        // call.
        return RxSchedulers.subscribeWithSchedulers(api.digComment(code), callback);
    }

    public Disposable buryComment(String key, ResultCallback<JsonObject> callback) {
        return RxSchedulers.subscribeWithSchedulers(api.buryComment(key), callback);
    }

    public Disposable shareArticle(String title, String source,
            ResultCallback<JsonObject> callback) {
        // Reports a share with title and source.
        return RxSchedulers.subscribeWithSchedulers(api.shareArticle(title, source), callback);
    }

    public Observable<CmsAdResult> fetchAds(String positionCode) {
        // Returns the ads Observable for positionCode; the caller must subscribe to it.
        return RxSchedulers.applySchedulers(api.getSpecialAds(positionCode));
    }

}
