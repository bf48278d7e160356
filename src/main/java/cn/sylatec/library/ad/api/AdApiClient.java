/*
 * Lazily created singleton that wraps one Retrofit instance over OkHttp, built from the
 * application context. fetchAds downloads the ad map and either saves it to AdCache or clears the
 * stored ads. postAds and postAdsAndClear upload signed batches of hit records. postAds writes a
 * failed batch back into AdCache's pending list, while postAdsAndClear deletes that list only
 * after the server reports success. Every call is enqueued, so results arrive asynchronously and
 * nothing is returned to callers.
 */
package cn.sylatec.library.ad.api;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.ad.AdConfig;
import cn.sylatec.library.ad.cache.AdCache;
import cn.sylatec.library.ad.model.AdvertisementListMessage;
import cn.sylatec.library.ad.model.PostAdvertisementListBean;
import cn.sylatec.library.ad.model.PostResultBean;
import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.HeaderInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdApiClient {

    private Retrofit retrofit;
    private static AdApiClient instance;

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static AdApiClient getInstance(Context context) {
        if (instance == null) {
            synchronized (AdApiClient.class) {
                if (instance == null) {
                    // Keeps the application context, so the long-lived singleton holds no
                    // Activity.
                    instance = new AdApiClient(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AdApiClient(final Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Read and connect timeouts are 8 seconds each.
        builder.readTimeout(8 * 1000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(8 * 1000, TimeUnit.MILLISECONDS);
        // When DeviceInfo.isSmsEnabled is true, full request and response bodies are logged, and
        // the same flag selects the test base URL below.
        if (DeviceInfo.isSmsEnabled(context)) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addNetworkInterceptor(httpLoggingInterceptor);
        }
        // Application interceptors run in the order they are added, so these headers are set
        // before HeaderInterceptor and CommonParamsInterceptor. The network-level logger sees the
        // final request.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();
                String sessionId = DeviceInfo.getHashedSessionId(context);
                // app-username is sent only when a hashed session id exists; ad-app-sdk is always
                // sent.
                if (!TextUtils.isEmpty(sessionId)) {
                    requestBuilder.header("app-username", sessionId);
                }
                requestBuilder.header("ad-app-sdk", "Android-3.0");
                requestBuilder.method(request.method(), request.body());
                return chain.proceed(requestBuilder.build());
            }
        });
        builder.addInterceptor(new HeaderInterceptor(context));
        builder.addInterceptor(new CommonParamsInterceptor());

        String baseUrl = DeviceInfo.isSmsEnabled(context) ? "http://ad-test.example/" : "https://ad.example/";
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();
    }

    public void fetchAds(final Context context) {
        String sessionId = DeviceInfo.getHashedSessionId(context);
        // Uses AdConfig.sysId as it stands at call time, which init has already checked is
        // positive.
        Call<AdvertisementListMessage> call = retrofit.create(AdApi.class).getAdList(AdConfig.sysId, sessionId);
        call.enqueue(new Callback<AdvertisementListMessage>() {
            @Override
            public void onResponse(Call<AdvertisementListMessage> call, retrofit2.Response<AdvertisementListMessage> response) {
                // A non-2xx reply or a null body leaves the stored ads untouched.
                if (response.isSuccessful()) {
                    AdvertisementListMessage message = response.body();
                    if (message != null) {
                        // A reply with success false or no slots clears the cached ads, so getAd
                        // then returns null for every slot.
                        if (!message.success || message.data == null || message.data.size() <= 0) {
                            //清除缓存数据
                            AdCache.getInstance().clearAdData(context);
                        } else {
                            //保存广告数据
                            AdCache.getInstance().saveAds(context, message.data);
                        }
                    }
                }
            }

            // Network failures only log; the previously cached ads stay usable.
            @Override
            public void onFailure(Call<AdvertisementListMessage> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * The items are sent as one JSON string parameter, alongside the appid, nonce, timestamp and
     * sign produced by AdCache.buildPostList.
     */
    public void postAds(final Context context, final PostAdvertisementListBean postList) {
        Gson gson = new Gson();
        String postItems = gson.toJson(postList.items);
        Call<PostResultBean> call = retrofit.create(AdApi.class).postAds(postList.getAppid(), postList.getNonce(), postList.getTimestamp(), postList.getSign(), postItems);
        call.enqueue(new Callback<PostResultBean>() {
            @Override
            public void onResponse(Call<PostResultBean> call, retrofit2.Response<PostResultBean> response) {
                if (response.isSuccessful()) {
                    PostResultBean resultBean = response.body();
                    // The batch is kept for a retry when the server answers success false; a
                    // successful reply or a null body discards it.
                    if (resultBean != null && !resultBean.success) {
                        AdCache.getInstance().savePostData(context, postList.items);
                    }
                } else {
                    // Non-2xx replies and network failures also append the batch to the stored
                    // pending list through savePostData.
                    AdCache.getInstance().savePostData(context, postList.items);
                }
            }

            @Override
            public void onFailure(Call<PostResultBean> call, Throwable t) {
                t.printStackTrace();
                AdCache.getInstance().savePostData(context, postList.items);
            }
        });
    }

    /**
     * Used by AdCache.postPendingAds: the stored pending list is removed only after a 2xx reply
     * with success true, so any failure keeps it for the next init.
     */
    public void postAdsAndClear(final Context context, PostAdvertisementListBean postList) {
        Gson gson = new Gson();
        String postItems = gson.toJson(postList.items);
        Call<PostResultBean> call = retrofit.create(AdApi.class).postAds(postList.getAppid(), postList.getNonce(), postList.getTimestamp(), postList.getSign(), postItems);
        call.enqueue(new Callback<PostResultBean>() {
            @Override
            public void onResponse(Call<PostResultBean> call, retrofit2.Response<PostResultBean> response) {
                if (response.isSuccessful()) {
                    PostResultBean resultBean = response.body();
                    if (resultBean != null && resultBean.success) {
                        AdCache.getInstance().clearPostData(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<PostResultBean> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Requests the given absolute URL; the reply and any failure are ignored.
     */
    public void reportUrl(String url) {
        Call<Void> call = retrofit.create(AdApi.class).report(url);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }
}
