/*
 * Retrofit call that sends the given query parameters to update/check and parses the reply into
 * DXYUpdateBean.
 */
package cn.sylatec.library.update.api;

import cn.sylatec.library.update.model.DXYUpdateBean;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * 版本更新接口
 */
public interface UpdateApi {

    @GET("update/check")
    Call<DXYUpdateBean> checkUpdate(@QueryMap Map<String, String> params);
}
