/*
 * Keeps one Retrofit client of WeChat's open API, built lazily, and hands out its WechatApi.
 */
package cn.sylatec.sso.v2.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client of WeChat's open API; callbacks run on the main thread.
 */
public class SSOWechatService {

    public static final String BASE_URL = "https://api.weixin.qq.com/";

    /**
     * Set once by getInstance() and never replaced.
     */
    private static SSOWechatService instance;

    private final WechatApi wechatApi;

    /**
     * No OkHttp client is given, so Retrofit uses a default one without the account server's
     * interceptors. Callbacks are posted to the main looper.
     */
    private SSOWechatService() {
        final Handler handler = new Handler(Looper.getMainLooper());
        wechatApi = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WechatApi.class);
    }

    /**
     * Synchronized, so two threads calling at once still create only one instance.
     */
    public static synchronized SSOWechatService getInstance() {
        if (instance == null) {
            instance = new SSOWechatService();
        }
        return instance;
    }

    public WechatApi getWechatApi() {
        return wechatApi;
    }
}
