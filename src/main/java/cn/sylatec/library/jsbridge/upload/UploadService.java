/*
 * Retrofit interface that sends one image as a multipart request: the map supplies the text
 * fields, and the single file part carries the image bytes.
 */
package cn.sylatec.library.jsbridge.upload;

import java.util.Map;

import cn.sylatec.library.jsbridge.model.UploadImageResponse;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The image upload endpoint of the web pages.
 */
public interface UploadService {
    @Multipart
    @POST("upload/image")
    Call<UploadImageResponse> upload(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);
}
