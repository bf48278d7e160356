package cn.sylatec.library.ad.api;

import cn.sylatec.library.ad.model.AdvertisementListMessage;
import cn.sylatec.library.ad.model.PostResultBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 广告服务接口
 */
public interface AdApi {

    /**
     * 本应用各广告位的广告，按广告位 id 分组
     */
    @GET("api/ad/list")
    Call<AdvertisementListMessage> getAdList(@Query("sys_id") int sysId, @Query("sid") String sessionId);

    /**
     * 上报广告命中记录，items 为记录列表的 JSON
     */
    @FormUrlEncoded
    @POST("api/ad/post")
    Call<PostResultBean> postAds(@Field("appid") String appid,
                                 @Field("nonce") String nonce,
                                 @Field("timestamp") String timestamp,
                                 @Field("sign") String sign,
                                 @Field("items") String items);

    /**
     * 访问素材地址（点击上报）
     */
    @GET
    Call<Void> report(@Url String url);
}
