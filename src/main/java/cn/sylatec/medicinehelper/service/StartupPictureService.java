/*
 * Fetches a startup picture record from the API in the background and stores its path and URL in
 * the application's picture store. onHandleIntent builds a Retrofit service and enqueues an
 * asynchronous call. The callback parses the response's data string into a picture URL bean and
 * saves it under key -1. onFailure does nothing, so on a failed request no save call is made.
 */
package cn.sylatec.medicinehelper.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.model.PictureBean;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.CommonParams;
import cn.sylatec.medicinehelper.util.RetrofitHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StartupPictureService extends IntentService {

    public StartupPictureService() {
        super("StartupPictureService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadStartupPicture();
    }

    private void loadStartupPicture() {
        Retrofit r = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl());
        ApiService service = r.create(ApiService.class);
        // The two string arguments are -1 and 5, sent as text; the -1 matches the key used when
        // saving below.
        Call<PictureBean> call = service.getStartupPicture(
                CommonParams.getParams(), String.valueOf(-1), String.valueOf(5));

        call.enqueue(new Callback<PictureBean>() {
            @Override
            public void onResponse(Call<PictureBean> call, Response<PictureBean> response) {
                PictureBean bean = response.body();
                // No save happens when the body is null, which Retrofit gives for a non-success
                // response, or when the data string is empty.
                if (bean != null && !TextUtils.isEmpty(bean.data)) {
                    PictureBean.PictureUrlBean pictureUrlBean = PictureBean.getPicUrl(bean.data);
                    // A save needs a parsed bean with a non-empty path; the URL is passed along
                    // unchecked.
                    if (pictureUrlBean != null && !TextUtils.isEmpty(pictureUrlBean.picPath)) {
                        MyApplication.pictureStore.savePicture(-1, pictureUrlBean.picPath, pictureUrlBean.picUrl);
                    }
                }
            }

            @Override
            public void onFailure(Call<PictureBean> call, Throwable t) {

            }
        });
    }
}
