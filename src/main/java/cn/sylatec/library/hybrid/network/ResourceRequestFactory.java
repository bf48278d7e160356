package cn.sylatec.library.hybrid.network;

import android.content.Context;

import cn.sylatec.library.hybrid.HybridPrefs;
import cn.sylatec.library.hybrid.model.ResPatchBean;
import cn.sylatec.library.hybrid.model.ResRequestBean;
import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The resource package server: the check for a newer package and the download of its files.
 */
public class ResourceRequestFactory {

    private static final String BASE_URL = "https://api.example/";

    public interface ResourceApi {
        @POST("hybrid/resource/patch")
        Call<ResPatchBean> requestPatch(@Body ResRequestBean request, @Query("bucket") String bucket);

        @Streaming
        @GET
        Observable<ResponseBody> downloadFile(@Url String url);
    }

    public static ResourceApi createApi(Context context) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ResourceApi.class);
    }

    /**
     * A check from this device: the bundled version and the version in use (the downloaded one when
     * newer); version, when given, is asked for instead of the one in use.
     */
    public static ResRequestBean buildRequest(Context context, boolean test, Integer version) {
        ResRequestBean request = new ResRequestBean();
        request.platform = "android";
        request.app_version = HybridPrefs.getAppVersion(context);
        request.resource_version = version != null ? version
                : Math.max(request.app_version, HybridPrefs.getSdcardVersion(context));
        request.test = test;
        return request;
    }
}
