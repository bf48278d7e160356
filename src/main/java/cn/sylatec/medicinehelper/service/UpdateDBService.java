/*
 * Fetches the server's current database version and key, stores them in preferences, and posts a
 * DataUpdateEvent on the default EventBus when an installed extra database is older. The request
 * is asynchronous, so onHandleIntent returns before the response and all work happens in the
 * Retrofit callback. A failed request changes nothing.
 */
package cn.sylatec.medicinehelper.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.event.DataUpdateEvent;
import cn.sylatec.medicinehelper.model.Version;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.RequestParams;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateDBService extends IntentService {
    public UpdateDBService() {
        super("UpdateDBService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetchDbVersion();
    }

    private void fetchDbVersion() {
        ApiService apiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);

        Map<String, String> paramsMap = RequestParams.getCommonParams();
        Call<Version> call_update = apiService.getDbVersion(paramsMap);
        call_update.enqueue(new Callback<Version>() {
            @Override
            public void onResponse(Call<Version> call, Response<Version> response) {
                if (response != null) {
                    Version version = response.body();
                    if (version != null && version.isSuccess()) {
                        // Stored before the comparison, so preferences hold the server version
                        // even when no event is posted.
                        MyApplication.prefs.setDbVersion(version.db_version);
                        MyApplication.prefs.setDbKey(version.db_version, version.db_key);

                        if (MyApplication.prefs.hasExtraDb()) {
                            try {
                                // Versions are compared as numbers: local "20" against server "35"
                                // posts the event. Equal, empty or non-numeric versions post
                                // nothing, and the parse exception ends the check silently.
                                if (MyApplication.getInstance().isExtraDbReady()) {
                                    String appVersion = MyApplication.getInstance().getExtraDb().getVersion();
                                    if (!TextUtils.isEmpty(appVersion)
                                            && !TextUtils.isEmpty(version.db_version)
                                            && (Long.parseLong(appVersion) < Long.parseLong(version.db_version))) {

                                        EventBus.getDefault().post(new DataUpdateEvent());
                                    }
                                }
                            } catch (SQLiteException e) {
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Version> call, Throwable t) {
            }
        });
    }
}
