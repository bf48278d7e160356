/*
 * Asks the server whether a newer hybrid resource package exists, then downloads it with its
 * signature and verifies it. The package is applied in full or as a patch through
 * HybridResourceFiles, and the outcome is stored in HybridPrefs. getResourceUrl later reads those
 * preferences to build file URLs pointing at the downloaded resources, a test directory or the
 * bundled assets. updateAppVersion switches back to the bundled package whenever the app version
 * grows.
 */
package cn.sylatec.library.hybrid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.library.hybrid.file.FileUtils;
import cn.sylatec.library.hybrid.model.ResPatchBean;
import cn.sylatec.library.hybrid.model.ResPatchResultBean;
import cn.sylatec.library.hybrid.model.ResRequestBean;
import cn.sylatec.library.hybrid.network.ResourceRequestFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 资源包升级检测
 */

public class HybridResourceUpdater {

  /**
   * The instance holds no fields; all state lives in HybridPrefs.
   */
  private static HybridResourceUpdater instance;

  private HybridResourceUpdater() {
  }

  public static HybridResourceUpdater getInstance() {
    if (instance == null) {
      instance = new HybridResourceUpdater();
    }
    return instance;
  }

  public void checkUpdate(final Context context) {
    // Each check clears devMode, so getResourceUrl stops using the test directory from this call
    // on.
    HybridPrefs.devMode = false;
    ResRequestBean requestBean = ResourceRequestFactory.buildRequest(context, false,null);
    String bucket = getHybridBucket(context);
    ResourceRequestFactory.createApi(context).requestPatch(requestBean, bucket)
        .enqueue(new Callback<ResPatchBean>() {
          @Override
          public void onResponse(Call<ResPatchBean> call, Response<ResPatchBean> response) {
            if (response.isSuccessful()) {
              ResPatchBean responseBean = response.body();
              // Only a body with status 200 is used. Other bodies, HTTP errors and transport
              // failures end the check without changing any preference.
              if (responseBean != null && responseBean.status == 200) {
                ResPatchResultBean resultBean = responseBean.result;
                int serverVersion = resultBean.resource_version;
                int appVersion = HybridPrefs.getAppVersion(context);
                int resVersion = HybridPrefs.getSdcardVersion(context);

                Log.d("app-hybrid",
                    "app版本号: " + appVersion + " sdcard版本:" + resVersion + " , 服务端资源包的版本号: "
                        + serverVersion);
                // The server version must exceed both stored versions. With app 3 and sdcard 5, a
                // server version of 5 does nothing, while 6 starts a download.
                if (serverVersion > appVersion && serverVersion > resVersion) {
                  // 有效资源包
                  if (!TextUtils.isEmpty(resultBean.patch_url) && !TextUtils.isEmpty(
                      resultBean.sign_url)) {
                    // Both URLs must be non-empty; otherwise nothing is downloaded and the
                    // preferences stay as they are.
                    applyPatch(context, resultBean);
                  }
                } else {
                  Log.d("app-hybrid", "无需更新资源包");
                }
              }
            }
          }

          @Override
          public void onFailure(Call<ResPatchBean> call, Throwable t) {
            t.printStackTrace();
          }
        });
  }

  private static void applyPatch(final Context context, ResPatchResultBean resultBean) {
    final String sign_url = resultBean.sign_url;
    final String patch_url = resultBean.patch_url;
    final String type = resultBean.type;
    final int resource_version = resultBean.resource_version;

    // zip waits for both downloads and runs the combiner once with both bodies on the io
    // scheduler. If either download errors, onError runs and the preferences are left unchanged.
    Observable.zip(
        ResourceRequestFactory.createApi(context).downloadFile(sign_url),
        ResourceRequestFactory.createApi(context).downloadFile(patch_url),
        new BiFunction<ResponseBody, ResponseBody, Boolean>() {
          @Override
          public Boolean apply(ResponseBody signResponseBody, ResponseBody zipResponseBody) {
            File signFile = FileUtils.getDownloadFile(context, "hybrid.zip.sign");
            File zipFile = FileUtils.getDownloadFile(context, "hybrid.zip");

            boolean isSignatureDownloaded =
                FileUtils.writeResponseToFile(signResponseBody, signFile);
            boolean isZipDownloaded = FileUtils.writeResponseToFile(zipResponseBody, zipFile);

            // Both writes run before either result is checked. When both succeed and the signature
            // verifies, "complete" extracts the whole zip and "portion" merges a patch. Any other
            // type, like every failure here, returns false, which handleResult treats as a failed
            // update.
            if (isSignatureDownloaded && isZipDownloaded) {
              // 验证签名
              if (HybridSignatureVerifier.verifySignature(context, signFile, zipFile)) {
                // 资源包替换
                if ("complete".equals(type)) {
                  // 全量，直接覆盖
                  return HybridResourceFiles.extractToSdcard(context, zipFile);
                } else if ("portion".equals(type)) {
                  // 增量合并
                  return HybridResourceFiles.applyPatchZip(context, zipFile);
                }
              } else {
                Log.d("app-hybrid", "资源包签名验证失败");
              }
            } else {
              Log.d("app-hybrid", "资源包下载失败");
            }

            return false;
          }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>() {
          @Override public void onSubscribe(Disposable d) {

          }
          @Override public void onNext(Boolean aBoolean) {
            handleResult(aBoolean);
          }

          public void handleResult(Boolean result) {
            if (result) {
              // Success switches loading to the downloaded files and records the server version,
              // so the next check updates only for a higher version.
              HybridPrefs.setResourcePath(context, "SDCard");
              HybridPrefs.setSdcardVersion(context, resource_version);
              Log.d("app-hybrid", "资源包更新成功");
            } else {
              // Any false result, including a failed signature check, reverts to the bundled
              // package; the sdcard version is kept.
              HybridPrefs.setResourcePath(context, "App");
              Log.d("app-hybrid", "资源包更新失败");
            }
          }

          @Override public void onError(Throwable e) {
            Log.d("app-hybrid", "资源包下载失败："+e.getMessage());
          }
          @Override public void onComplete() {
          }


        });
  }

  public String getResourceUrl(Context context, String asset) {
    if (HybridPrefs.devMode) {
      // 开发者模式，使用测试资源包目录
      return "file://" + FileUtils.getTestDir(context) + File.separator
          + asset;
    } else if ("SDCard".equals(HybridPrefs.getResourcePath(context))) {
      // 配置为sdcard资源包
      File assetFile = FileUtils.getResourceDir(context);
      // The existence check drops a "#" fragment while the returned URL keeps it:
      // "index.html#/home" checks index.html but returns a URL ending in index.html#/home.
      String assetPath = asset.contains("#") ? asset.substring(0, asset.indexOf("#")) : asset;
      File file = new File(assetFile, assetPath);
      // If the file is missing from the resource folder, this falls back to the bundled asset even
      // though sdcard mode is set.
      if (file.exists()) {
        // 资源包目录路径
        return "file://" + assetFile + File.separator + asset;
      }
    }

    // 默认使用安装包自带资源包
    return "file:///android_asset/dxy_hybrid/" + asset;
  }

  public void updateAppVersion(Context context, int appVersion) {
    // 更新版本号时，同步刷新资源路径
    int oldVersion = HybridPrefs.getAppVersion(context);
    // A version that is the same or lower changes nothing. Resetting the sdcard version to 0 means
    // the next check compares the server only with the new app version; for example, app 4 with
    // server 4 gives no update.
    if (appVersion > oldVersion) {
      // 应用更新后，总是优先使用App自带的资源文件
      HybridPrefs.setAppVersion(context, appVersion);
      HybridPrefs.setResourcePath(context, "App");

      HybridPrefs.setSdcardVersion(context, 0);
    }
  }

  private static String getHybridBucket(Context context) {
    String appName = AppInfo.getAppName(context);
    // Maps the app name to a server bucket; any unlisted name gets the default bucket.
    switch (appName) {
      case "aspirin":
        return "dxy-doctor-hybrid";

      case "medtime":
        return "medtime_hybrid";

      case "idxyer":
        return "idxyer_hybrid";

      case "drugs":
        return "drug_hybrid";

      case "inderal":
        return "inderal_hybrid";

      default:
        return "rds-sdk-test";
    }
  }
}
