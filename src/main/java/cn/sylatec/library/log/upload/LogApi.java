/*
 * Retrofit interface for the analytics endpoint. Both calls POST to the relative path _da_app: one
 * as a form carrying log type, payload, session id and signature, the other as arbitrary multipart
 * parts. Each returns an Observable of UploadResponseBean.
 */
package cn.sylatec.library.log.upload;

import cn.sylatec.library.log.model.UploadResponseBean;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface LogApi {

    @POST("_da_app")
    @FormUrlEncoded
    Observable<UploadResponseBean> uploadLog(@Field("logType") int logType,
        @Field("ls") String ls,
        @Field("sid") String sid,
        @Field("sign") String sign);

    @POST("_da_app")
    @Multipart
    Observable<UploadResponseBean> uploadMultipart(@PartMap Map<String, RequestBody> params);
}
