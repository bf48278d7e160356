/*
 * Static helpers for favorites stored through the favorites content provider. Each row holds a
 * type, a body string and a status: 1 means favorited, and 0 means removed but kept, so the
 * removal can still be uploaded. Local reads and writes build FavoriteQuery or FavoriteValues
 * objects and run them on the context's ContentResolver. Syncing joins the status-1 and status-0
 * bodies of a type into comma lists and sends them to DrugService. When the server answers
 * "success", the type is marked synced through CommonApplication.CacheUtil and the server list is
 * fetched; with cover set, that list replaces the local rows. toggleFavorite is the UI entry
 * point: it enforces the count limits, shows toasts and posts FavoriteChangeEvent.
 */
package cn.sylatec.medicinehelper.common.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.AppResources.StringRes;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.model.FavoriteItem;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteContract;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteCursor;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteQuery;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteValues;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.NotificationUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManager {

  /**
   * Only rows with status 1 count, so a body soft-removed by removeFavorite reads as not favorite.
   */
  public static boolean isFavorite(Context context, int type, String body) {
    if (context == null || TextUtils.isEmpty(body)) {
      return false;
    }

    FavoriteQuery query = new FavoriteQuery();
    query.type(new int[]{type});
    query.and();
    query.body(body);
    query.and();
    query.status(1);

    // A null cursor leaves count at 0, so the answer is false.
    FavoriteCursor cursor = query.query(context.getContentResolver());
    int count = 0;
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }

    return count > 0;
  }

  /**
   * Get favorite bodies with type.
   */
  public static ArrayList<String> getFavoriteBodies(Context context, int type, int status) {
    ArrayList<String> bodies = new ArrayList<>();
    if (context == null) {
      return bodies;
    }

    FavoriteQuery query = new FavoriteQuery();
    query.type(new int[]{type});
    query.and();
    query.status(status);

    // Sorted by _id descending, so the highest _id comes first; returns an empty list when the
    // context is null or the cursor is null.
    FavoriteCursor cursor = query.query(context.getContentResolver(),
        null, "_id DESC");

    if (cursor != null) {
      while (cursor.moveToNext()) {
        bodies.add(cursor.getBody());
      }
      cursor.close();
    }

    return bodies;
  }

  /**
   * Clear all favorite of given type.
   */
  public static void clearFavorites(Context context, int type) {
    if (context == null) {
      return;
    }

    FavoriteQuery query = new FavoriteQuery();
    query.type(new int[]{type});
    // Deletes every row of the type whatever its status, including status-0 rows that have not
    // been uploaded yet.
    query.delete(context.getContentResolver());
  }

  /**
   * Batch add to favorites.
   */
  public static void addFavorites(Context context, int type, String[] bodies) {
    if (context == null) {
      return;
    }

    List<ContentValues> list = new ArrayList<>();
    // bodies must not be null; empty or null entries are skipped, and the rest go into a single
    // bulkInsert with status 1.
    for (String body : bodies) {
      if (!TextUtils.isEmpty(body)) {
        FavoriteValues favorite = new FavoriteValues();
        favorite.putBody(body);
        favorite.putType(type);
        favorite.putStatus(1);
        list.add(favorite.values());
      }
    }

    ContentValues[] valuesList = list.toArray(new ContentValues[list.size()]);
    context.getContentResolver().bulkInsert(FavoriteContract.CONTENT_URI, valuesList);
  }

  /**
   * Batch add to favorites.
   */
  public static void addFavorites(Context context, int type, ArrayList<String> bodies) {
    if (context == null) {
      return;
    }

    List<ContentValues> list = new ArrayList<>();
    // Same as the array overload but for a list; uploadFavorites uses it to refill a type from the
    // server list.
    for (String body : bodies) {
      if (!TextUtils.isEmpty(body)) {
        FavoriteValues favorite = new FavoriteValues();
        favorite.putBody(body);
        favorite.putType(type);
        favorite.putStatus(1);
        list.add(favorite.values());
      }
    }

    ContentValues[] valuesList = list.toArray(new ContentValues[list.size()]);
    context.getContentResolver().bulkInsert(FavoriteContract.CONTENT_URI, valuesList);
  }


  /**
   * Batch add to favorites by id.
   */
  public static void addFavoriteIds(Context context, int type, ArrayList<Integer> bodies) {
    if (context == null) {
      return;
    }

    List<ContentValues> list = new ArrayList<>();
    for (Integer body : bodies) {
      FavoriteValues favorite = new FavoriteValues();
      // Each id is stored as its decimal text, so 42 becomes the body "42".
      favorite.putBody(String.valueOf(body));
      favorite.putType(type);
      favorite.putStatus(1);
      list.add(favorite.values());
    }

    ContentValues[] valuesList = list.toArray(new ContentValues[list.size()]);
    context.getContentResolver().bulkInsert(FavoriteContract.CONTENT_URI, valuesList);
  }

  public static void removeFavorite(Context context, int type, String body) {
    if (context == null || TextUtils.isEmpty(body)) {
      return;
    }

    // Matches on body and type without checking status.
    FavoriteQuery query = new FavoriteQuery();
    query.body(body);
    query.and();
    query.type(new int[]{type});

    FavoriteValues favorite = new FavoriteValues();
    // Soft removal: the row is kept with status 0, so a later syncFavorites sends it in the
    // removed list.
    favorite.putStatus(0);

    favorite.update(context.getContentResolver(), query);
  }

  public static void addFavorite(Context context, int type, String text) {
    if (context == null || TextUtils.isEmpty(text)) {
      return;
    }

    // Always inserts a new row; it does not check isFavorite first, which toggleFavorite does
    // before calling it.
    FavoriteValues favorite = new FavoriteValues();
    favorite.putStatus(1);
    favorite.putType(type);
    favorite.putBody(text);
    favorite.insert(context.getContentResolver());
  }

  public static int getFavoriteCount(Context context, int type) {
    if (context == null) {
      return 0;
    }

    FavoriteQuery query = new FavoriteQuery();
    query.type(new int[]{type});
    query.and();
    // Counts only status-1 rows, so soft-removed entries do not use up the limit checked in
    // toggleFavorite.
    query.status(1);

    int count = 0;
    FavoriteCursor cursor = query.query(context.getContentResolver());
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }

    return count;
  }

  public static void syncFavorites(Context context, int type, boolean cover) {
    ArrayList<String> adds = getFavoriteBodies(context, type, 1);
    ArrayList<String> removes = getFavoriteBodies(context, type, 0);

    // Bodies are joined with commas, so the list ["a", "b"] is sent as "a,b" and an empty list is
    // sent as "".
    String add = TextUtils.join(",", adds);
    String removed = TextUtils.join(",", removes);
    if (NetworkUtils.isConnected(context)) {
      uploadFavorites(context, add, removed, type, cover);
    } else {
      // When offline, nothing is sent and the type is marked unsynced, so the next
      // refreshFavoriteType call goes through syncFavorites again.
      CommonApplication.CacheUtil.setFavorSync(CommonApplication.appContext, type, false);
    }
  }

  public static void clearSyncedFavorites(Context context) {
    // Local rows are cleared only for types whose sync flag is set, so a type with unsent changes
    // keeps its rows. The seven types listed here are the same seven refreshed in
    // refreshAllFavorites.
    clearSyncedFavoriteType(context, 1);
    clearSyncedFavoriteType(context, 2);
    clearSyncedFavoriteType(context, 3);
    clearSyncedFavoriteType(context, 4);
    clearSyncedFavoriteType(context, 6);
    clearSyncedFavoriteType(context, 9);
    clearSyncedFavoriteType(context, 10);
  }

  private static void clearSyncedFavoriteType(Context context, int type) {
    if (CommonApplication.CacheUtil.isFavorSync(CommonApplication.appContext, type)) {
      clearFavorites(context, type);
    }
  }

  public static void refreshAllFavorites(Context context) {
    refreshFavoriteType(context, 1);
    refreshFavoriteType(context, 2);
    refreshFavoriteType(context, 3);
    refreshFavoriteType(context, 4);
    refreshFavoriteType(context, 6);
    refreshFavoriteType(context, 9);
    refreshFavoriteType(context, 10);
  }

  private static void refreshFavoriteType(Context context, int type) {
    // A synced type uploads empty lists with cover true, which in effect just pulls the server
    // list and replaces the local rows. An unsynced type first uploads its local adds and removes,
    // also with cover true.
    if (CommonApplication.CacheUtil.isFavorSync(CommonApplication.appContext, type)) {
      uploadFavorites(context, "", "", type, true);
    } else {
      syncFavorites(context, type, true);
    }
  }

  /**
   * 同步收藏至服务端
   *
   * @param adds 新增的收藏
   * @param removed 取消的收藏
   * @param cover true, 用服务端的收藏替换本地收藏，false, 保留本地收藏
   */
  private static void uploadFavorites(final Context context, String adds,
      String removed,
      final int type, final boolean cover) {
    // type 4 is sent to the server as 8
    String serverType = String.valueOf(type);
    if (type == 4) {
      serverType = String.valueOf(8);
    }
    // The request is asynchronous, so this method returns before the sync flag or any local rows
    // change.
    DrugService.getInstance()
        .updateIntegratedCollector(serverType, adds, removed, new ResultCallback<JsonObject>() {
          @Override
          public void onSuccess(JsonObject result) {
            // Only a body whose "code" field equals "success" counts as success; any other reply
            // leaves the sync flag and local rows unchanged.
            if (result != null
                && result.has("code")
                && TextUtils.equals("success", result.get("code").getAsString())) {
              CommonApplication.CacheUtil.setFavorSync(CommonApplication.appContext, type, true);
              // The fetch starts only inside the upload's success callback, so it runs after the
              // server has accepted the upload.
              fetchFavorites(type, new ResultCallback<List<FavoriteItem>>() {
                @Override
                public void onSuccess(List<FavoriteItem> items) {
                  // With cover false the fetched list is ignored. With cover true all local rows
                  // of the type are deleted, including status-0 rows, and the server bodies are
                  // inserted with status 1.
                  if (cover) {
                    clearFavorites(context, type);
                    ArrayList<String> bodies = new ArrayList<String>();
                    for (int i = 0; i < items.size(); i++) {
                      bodies.add(items.get(i).body);
                    }
                    addFavorites(context, type, bodies);
                  }
                }

                // If the fetch fails, local rows stay as they were and the type stays marked
                // synced.
                @Override
                public void onError(Throwable e) {

                }
              });
            }
          }

          @Override
          public void onError(Throwable e) {
            // Marks the type unsynced on any upload error, so refreshFavoriteType will try
            // syncFavorites again.
            CommonApplication.CacheUtil.setFavorSync(CommonApplication.appContext, type, false);
          }
        });
  }

  public static void fetchFavorites(int type, final ResultCallback<List<FavoriteItem>> cb) {
    // type 4 is sent to the server as 8
    String serverType = String.valueOf(type);
    if (type == 4) {
      serverType = String.valueOf(8);
    }
    // Uses the same mapping of type 4 to server type 8 as uploadFavorites, and passes the result
    // straight to cb.
    DrugService.getInstance().subscribeFavorites(serverType, cb);
  }

  public static void toggleFavorite(Context context, int type, String subheadName) {
    if (context == null || TextUtils.isEmpty(subheadName)) {
      return;
    }
    // Toggles based on the current status-1 row: it soft-removes an existing favorite, otherwise
    // it adds one if the limit allows.
    if (isFavorite(context, type, subheadName)) {
      removeFavorite(context, type, subheadName);
      // Type 7 changes silently, with no toast and no FavoriteChangeEvent; type 6 uses the
      // subscribe wording instead of the store wording.
      if (type != 7) {
        if (type != 6) {
          ToastUtil.show(context, StringRes.cancel_store);
        } else {
          ToastUtil.show(context, StringRes.cancel_subscribe);
        }
        EventBus.getDefault().post(new FavoriteChangeEvent(type, false, subheadName));
      }
    } else {
      int memberType = CommonApplication.MemberUtil.getMemberType(CommonApplication.appContext);
      int favCount = getFavoriteCount(context, type);
      // The limit is counted per type: member type 1 may hold 200 favorites and every other member
      // type 100. A non-member with 100 gets the capacity dialog, a type-1 member with 200 gets an
      // error toast, and a type-1 member with 150 can still add.
      if (memberType != 1 && favCount >= 100) {
        NotificationUtils.showDialog(context, "收藏已达上限",
            context.getString(StringRes.extend_capacity),
            context.getString(StringRes.buy_now),
            context.getString(StringRes.cancel), null);
      } else if (memberType == 1 && favCount >= 200) {
        ToastUtil.showError(context, context.getString(StringRes.store_fail));
      } else {
        addFavorite(context, type, String.valueOf(subheadName));
        if (type != 7) {
          if (type != 6) {
            ToastUtil.show(context, StringRes.store_success);
          } else {
            ToastUtil.show(context, StringRes.subscribe_success);
          }
          EventBus.getDefault().post(new FavoriteChangeEvent(type, true, subheadName));
        }
      }
    }
  }
}
