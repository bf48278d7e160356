/*
 * Sends push reports to the backend over Retrofit: one call registers the device token, and the
 * other records a message as arrived or clicked. Each public call builds a fresh client and API
 * and runs the request asynchronously with enqueue. Each outcome is only logged, so callers get no
 * result and a failed request is not retried.
 */
package cn.sylatec.library.gpush.upload;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.gpush.log.GPushLogger;
import cn.sylatec.library.gpush.model.SSOUploadStatus;
import cn.sylatec.sso.v2.api.interceptor.AccountInterceptor;
import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SignInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PushStatusUploader {

  private static OkHttpClient.Builder createHttpClientBuilder(Context context) {
    // The same DeviceInfo.isSmsEnabled flag also picks the test host in createApi, so body logging
    // and the test server are switched on together.
    boolean debug = DeviceInfo.isSmsEnabled(context);
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    if (debug) {
      HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
      loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
      builder.addInterceptor(loggingInterceptor);
    }
    return builder;
  }

  private static Retrofit createRetrofit(String baseurl, OkHttpClient.Builder builder) {
    return new Retrofit.Builder().baseUrl(baseurl)
        .addConverterFactory(GsonConverterFactory.create())
        .client(builder.build())
        .build();
  }

  private static PushApi createApi(Context context) {
    OkHttpClient.Builder builder = createHttpClientBuilder(context);
    // OkHttp runs interceptors in the order they are added, so the logging interceptor from
    // createHttpClientBuilder sees the request before signing, account and common parameters are
    // applied.
    builder.addInterceptor(new SignInterceptor(context));
    builder.addInterceptor(new AccountInterceptor(context));
    builder.addInterceptor(new CommonParamsInterceptor());
    String baseurl = DeviceInfo.isSmsEnabled(context) ? "http://api.test.example/"
        : "https://api.example/";
    return createRetrofit(baseurl, builder).create(PushApi.class);
  }

  public static void updatePushClientId(Context context, String deviceToken, boolean hasLogin) {
    // Parameters are built when this is called, so login state is read at that moment. The
    // response is logged whether or not its HTTP status is successful.
    createApi(context).uploadClientId(PushParams.buildParams(context, deviceToken, hasLogin))
        .enqueue(new Callback<SSOUploadStatus>() {
          @Override
          public void onResponse(Call<SSOUploadStatus> call, Response<SSOUploadStatus> response) {
            GPushLogger.log(
                "updatePushClientId onNext() called with: status " + response.toString());
          }

          @Override
          public void onFailure(Call<SSOUploadStatus> call, Throwable t) {
            GPushLogger.log("updatePushClientId onError() returned: " + t.getMessage());
          }
        });
  }

  /**
   * 推送打开统计
   *
   * @param traceId 推送 [消息追踪Id]
   */
  public static void reportPushClick(Context context, String traceId, boolean isArrived,
      String deviceToken) {
    PushApi api = createApi(context);

    Map<String, String> reportParams = new HashMap<>();
    String idCard = DeviceInfo.getSessionId(context);
    // Unlike PushParams, this check does not depend on a caller flag: the session id is sent as
    // userName whenever DeviceInfo reports a logged-in state and the id is non-empty.
    if (DeviceInfo.isLoggedIn(context) && !TextUtils.isEmpty(idCard)) {
      reportParams.put("userName", idCard);
    }
    reportParams.put("deviceToken", deviceToken);
    reportParams.put("traceId", traceId);
    // Only arrival reports carry a status entry. A click is marked by its absence: with isArrived
    // false, only deviceToken, traceId and possibly userName are sent.
    if (isArrived) {
      reportParams.put("status", "ARRIVED");
    }
    // action only labels the log lines; both cases go to the same reportClick endpoint.
    final String action = isArrived ? "ARRIVED" : "CLICK";
    api.reportClick(reportParams).enqueue(new Callback<SSOUploadStatus>() {
      @Override public void onResponse(Call<SSOUploadStatus> call, Response<SSOUploadStatus> response) {
        GPushLogger.log("staticsPushClick " + action + " onNext() called with: status " + response.toString());
      }

      @Override public void onFailure(Call<SSOUploadStatus> call, Throwable t) {
        GPushLogger.log("staticsPushClick " + action + " onError() returned: " + t.getMessage());
      }
    });
  }
}
