/*
 * Pushes local favorite changes to the server and replaces the local favorites with the list the
 * server returns. For each of types 1, 2 and 3 it reads the ids stored with flag 1 and with flag 0
 * from FavoriteHelper, joins each set with commas, and posts them as add and delete along with the
 * type. The calls are enqueued, so the three requests run asynchronously and may complete in any
 * order; each callback touches only its own type. An empty reply or a failed request leaves that
 * type's local data unchanged.
 */
package cn.sylatec.medicinehelper.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.model.Favorite;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.CommonParams;
import cn.sylatec.medicinehelper.util.FavoriteHelper;
import cn.sylatec.medicinehelper.util.RetrofitHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.util.List;
import java.util.Map;

public class SyncFavoriteService extends IntentService {

    public SyncFavoriteService() {
        super("SyncFavoriteService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        syncFavoriteType(1);
        syncFavoriteType(2);
        syncFavoriteType(3);
    }

    private void syncFavoriteType(final int favoriteType) {
        // An empty list joins to an empty string, so add or delete is sent as "" rather than left
        // out.
        List<String> ids = FavoriteHelper.getIds(this, favoriteType, 1);
        List<String> deleteIds = FavoriteHelper.getIds(this, favoriteType, 0);

        postFavorites(TextUtils.join(",", ids), TextUtils.join(",", deleteIds), favoriteType);
    }

    private void postFavorites(final String add, final String delete, final int favoriteType) {
        Retrofit r = RetrofitHelper.getRetrofit(ApiConfig.getBaseUrl());
        ApiService service = r.create(ApiService.class);
        Map<String, String> params = CommonParams.getParams();
        params.put("add", add);
        params.put("delete", delete);
        // The type is sent as text and is also captured by the callback, so the reply is applied
        // to the same type that was posted.
        params.put("type", String.valueOf(favoriteType));
        Call<Favorite> call = service.syncFavorites(params);
        call.enqueue(new Callback<Favorite>() {
            @Override
            public void onResponse(Call<Favorite> call, Response<Favorite> response) {
                if (response != null) {
                    Favorite favorite = response.body();
                    if (favorite != null) {
                        if (!TextUtils.isEmpty(favorite.data) && !TextUtils.isEmpty(favorite.data)) {
                            // Clearing before saving makes the local set equal the server's list;
                            // for example, data "4,7" leaves exactly ids 4 and 7 for this type.
                            FavoriteHelper.clear(SyncFavoriteService.this, favoriteType);

                            String[] lastFavorite = favorite.data.split(",");
                            FavoriteHelper.saveIds(SyncFavoriteService.this, favoriteType, lastFavorite);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Favorite> call, Throwable t) {

            }
        });
    }
}
