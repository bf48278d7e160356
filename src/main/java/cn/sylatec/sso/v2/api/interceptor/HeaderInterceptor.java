package cn.sylatec.sso.v2.api.interceptor;

import android.content.Context;
import android.os.Build;

import cn.sylatec.sso.v2.util.DeviceInfo;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the app headers: User-Agent (package/version and system), the app version, the system
 * version, the device id ("app-mc") and the device model. header() replaces an earlier value of
 * the same name.
 */
public class HeaderInterceptor implements Interceptor {

    private final Context context;

    public HeaderInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String version = DeviceInfo.getDeviceName(context);
        Request.Builder builder = request.newBuilder()
                .header("User-Agent", context.getPackageName() + "/" + version
                        + " (Android " + Build.VERSION.RELEASE + ")")
                .header("app-version", version)
                .header("app-os", Build.VERSION.RELEASE)
                .header("app-mc", DeviceInfo.getDeviceIdOrEmpty(context))
                // header values must be ASCII
                .header("app-hard-name", URLEncoder.encode(Build.MODEL == null ? "" : Build.MODEL, "UTF-8"));
        return chain.proceed(builder.build());
    }
}
