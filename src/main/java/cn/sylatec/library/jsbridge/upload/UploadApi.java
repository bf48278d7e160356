/*
 * Builds a Retrofit upload client and sends one image file per call as a multipart request.
 * createApi picks the base URL by dev mode and goes through createRetrofit, whose OkHttp client
 * carries logging, common-parameter and session interceptors; a new client is built on each call.
 * uploadImage pairs the file part with device and session text fields and returns an unexecuted
 * Call for the caller to run.
 */
package cn.sylatec.library.jsbridge.upload;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.sylatec.library.jsbridge.model.UploadImageResponse;
import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SessionInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UploadApi {

    public static UploadService createApi(Context context) {
        Retrofit retrofit = createRetrofit(
                context,
                DeviceInfo.isDevMode(context) ? "http://dev.api.example/" : "https://api.example/"
        );
        return retrofit.create(UploadService.class);
    }

    public static Retrofit createRetrofit(Context context, String baseUrl) {
        OkHttpClient.Builder clientBuilder = createHttpClientBuilder(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();
        return retrofit;
    }

    private static OkHttpClient.Builder createHttpClientBuilder(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        DeviceInfo.isDevMode(context);
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        // BASIC logs the request line and response status, not headers or bodies.
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logInterceptor);
        builder.addInterceptor(new CommonParamsInterceptor());
        builder.addInterceptor(new SessionInterceptor(context));
        return builder;
    }

    public static Call<UploadImageResponse> uploadImage(Context context, String path) {
        // The file goes under the form field "uploadFile" with its own file name, typed by
        // getMimeType.
        MultipartBody.Part filePart = createFilePart("uploadFile", path);
        RequestBody ac = createTextBody(DeviceInfo.getDeviceId(context));
        RequestBody mc = createTextBody(DeviceInfo.getDeviceIdOrEmpty(context));
        RequestBody u = createTextBody(DeviceInfo.getHashedSessionId(context));
        RequestBody vs = createTextBody(DeviceInfo.getAppVersion());
        RequestBody vc = createTextBody(DeviceInfo.getChannel(context));
        RequestBody hardName = createTextBody(DeviceInfo.getHashedSystemInfo());
        // source is always the fixed value "1"; the other six fields come from DeviceInfo.
        RequestBody source = createTextBody("1");
        Map<String, RequestBody> partMap = new HashMap<>();
        partMap.put("ac", ac);
        partMap.put("mc", mc);
        partMap.put("u", u);
        partMap.put("vs", vs);
        partMap.put("vc", vc);
        partMap.put("hardName", hardName);
        partMap.put("source", source);
        return UploadApi.createApi(context).upload(partMap, filePart);
    }

    private static RequestBody createTextBody(String value) {
        // Text fields are typed with the multipart/form-data media type that MultipartBody.FORM
        // holds.
        return RequestBody.create(MultipartBody.FORM, value);
    }

    private static MultipartBody.Part createFilePart(String field, String path) {
        File file = new File(path);
        RequestBody requestBody = RequestBody.create(MediaType.parse(getMimeType(path)), file);
        return MultipartBody.Part.createFormData(field, file.getName(), requestBody);
    }

    public static String getMimeType(String url) {
        // The extension is lowercased before lookup, e.g. "photo.JPG" gives "jpg" and image/jpeg;
        // a path with no known extension falls back to image/png.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase());
        if (TextUtils.isEmpty(type))
            return "image/png";
        else
            return type;
    }
}
