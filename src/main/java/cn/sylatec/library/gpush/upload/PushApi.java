package cn.sylatec.library.gpush.upload;

import cn.sylatec.library.gpush.model.SSOUploadStatus;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 推送后端接口
 */
interface PushApi {

    /**
     * 上报（绑定/解绑）推送 clientId，参数见 PushParams
     */
    @FormUrlEncoded
    @POST("api/push/client")
    Call<SSOUploadStatus> uploadClientId(@FieldMap Map<String, String> params);

    /**
     * 推送到达/打开统计
     */
    @FormUrlEncoded
    @POST("api/push/report")
    Call<SSOUploadStatus> reportClick(@FieldMap Map<String, String> params);
}
