/*
 * Offers static entry points that prepare parameters and run FeedbackApi calls. Each call starts
 * from FeedbackParams.buildCommonParams, adds its own fields, and gets a newly built service from
 * RetrofitClient.createApi. The network work runs on the IO scheduler, and results arrive on the
 * Android main thread. Three methods hand results straight to the caller's Observer, while
 * checkNewReply translates them into FeedbackCallback calls.
 */
package cn.sylatec.library.feedback.network;

import android.content.Context;

import cn.sylatec.library.feedback.callback.FeedbackCallback;
import cn.sylatec.library.feedback.model.FeedbackDetail;
import cn.sylatec.library.feedback.model.FeedbackNewReply;
import cn.sylatec.library.feedback.model.FeedbackResult;
import cn.sylatec.library.feedback.params.FeedbackParams;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FeedbackRepository {

    /**
     * 请求反馈详情内容
     *
     * @param context      上下文
     * @param deviceToken  设备号
     * @param sessionId    当前usession
     * @param observer     RxJava Observer
     */
    public static void fetchDetail(final Context context, String deviceToken, String sessionId,
                                   Observer<FeedbackDetail> observer) {
        Map<String, Object> params = FeedbackParams.buildCommonParams(context);
        params.put("deviceToken", deviceToken);
        params.put("sessionId", sessionId);

        // A new Retrofit instance is built for each request, so dev mode and login state are read
        // when the call is made.
        RetrofitClient.createApi(context)
                .getFeedbackDetail(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 检测意见反馈有无新回复
     *
     * @param context  上下文
     * @param callback 返回结果
     */
    public static void checkNewReply(Context context, final FeedbackCallback callback) {
        Map<String, Object> args = FeedbackParams.buildCommonParams(context);

        RetrofitClient.createApi(context)
                .getNewReply(args)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FeedbackNewReply>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(FeedbackNewReply value) {
                        deliverReply(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError();
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void deliverReply(FeedbackNewReply value) {
                        callback.onReply(value);
                    }
                });
    }

    /**
     * 意见反馈提交操作
     *
     * @param context     上下文
     * @param params      反馈
     * @param observer    RxJava Observer
     */
    public static void submitFeedback(Context context, Map<String, Object> params,
                                      Observer<FeedbackResult> observer) {
        Map<String, Object> commonParams = FeedbackParams.buildCommonParams(context);
        // The caller's entries are added last and replace any common parameter that has the same
        // key.
        commonParams.putAll(params);

        RetrofitClient.createApi(context)
                .submitFeedbackForm(commonParams)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 上传截图(针对pic字段)
     *
     * @param context  上下文
     * @param params   表单
     * @param observer RxJava Observer
     */
    public static void uploadWithPicture(Context context, Map<String, Object> params,
                                         Observer<FeedbackResult> observer) {
        Map<String, Object> commonParams = FeedbackParams.buildCommonParams(context);
        commonParams.putAll(params);

        // Every entry, including "pic", becomes a text part, so the path is also sent as text next
        // to the file part. Every value must be non-null because toRequestBodies calls toString on
        // each one.
        Map<String, RequestBody> bodies = FeedbackParams.toRequestBodies(commonParams);

        // "pic" must hold a local file path. The file is sent as a part named "pic" under the
        // file's own name.
        String filePath = commonParams.get("pic").toString();
        File file = new File(filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("pic", file.getName(), fileBody);

        RetrofitClient.createApi(context)
                .uploadFeedback(bodies, part)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
