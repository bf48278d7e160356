/*
 * Declares the feedback endpoints as a Retrofit interface whose paths resolve against the base URL
 * chosen in RetrofitClient. Each method returns an RxJava Observable, so the request is sent only
 * when someone subscribes. The two GET calls send their map as query parameters. The same feedback
 * path accepts either URL-encoded fields or a multipart body with one file part.
 */
package cn.sylatec.library.feedback.network;

import cn.sylatec.library.feedback.model.FeedbackDetail;
import cn.sylatec.library.feedback.model.FeedbackNewReply;
import cn.sylatec.library.feedback.model.FeedbackResult;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

/**
 * 意见反馈接口
 */
interface FeedbackApi {

    @GET("feedback/detail")
    Observable<FeedbackDetail> getFeedbackDetail(@QueryMap Map<String, Object> commonParams);

    @GET("feedback/check-new-reply")
    Observable<FeedbackNewReply> getNewReply(@QueryMap Map<String, Object> commonParams);

    @FormUrlEncoded
    @POST("feedback")
    Observable<FeedbackResult> submitFeedbackForm(@FieldMap Map<String, Object> args);

    @Multipart
    @POST("feedback")
    Observable<FeedbackResult> uploadFeedback(@PartMap Map<String, RequestBody> bodies,
                                              @Part MultipartBody.Part file);
}
