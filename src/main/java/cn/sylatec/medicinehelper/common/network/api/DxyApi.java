/*
 * Lazily creates one UserNameService on the TYPE_I_DXY server and exposes a single lookup by user
 * name, whose reply reaches a ResultCallback through RxSchedulers.subscribeWithSchedulers.
 */
package cn.sylatec.medicinehelper.common.network.api;

import android.content.Context;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.ApiUrls.ServerType;
import cn.sylatec.medicinehelper.common.network.RetrofitProvider;
import cn.sylatec.medicinehelper.common.network.api2.UserNameService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.rx.RxSchedulers;

import com.google.gson.JsonObject;
import io.reactivex.disposables.Disposable;
public class DxyApi extends BaseService {
    private UserNameService userNameService;

    /**
     * Reads CommonApplication.appContext when the holder class is first loaded, so it must be set
     * before getInstance is called.
     */
    private DxyApi() {
        this.init(CommonApplication.appContext);
    }

    public static DxyApi getInstance() {
        return DxyApi.DxyApiHolder.instance;
    }

    /**
     * No extra arguments go to createRetrofit here, unlike DrugSearchApi; a second call replaces
     * the service.
     */
    public void init(Context context) {
        this.userNameService = RetrofitProvider.createRetrofit(context, ServerType.TYPE_I_DXY).create(UserNameService.class);
    }

    /**
     * The callback receives the reply as JsonObject, with no result wrapper.
     */
    public Disposable fetchDxy(String username, ResultCallback<JsonObject> callback) {
        return RxSchedulers.subscribeWithSchedulers(this.userNameService.getUserByName(username), callback);
    }

    private static class DxyApiHolder {
        private static final DxyApi instance = new DxyApi();
    }
}
