/*
 * Sends analytics logs to a server through a Retrofit client that is built once per process.
 * upload encrypts a list of event maps and posts it; if the request errors or the server reports
 * failure, the payload is saved with LogFileStorage.writeLog. uploadLocalFile walks the log
 * directory, posts each non-empty file and deletes it once the server reports success.
 * uploadZipEvent does the same for the zip directory, using multipart uploads. All network work
 * runs on the RxJava io scheduler, and nothing is kept to cancel it.
 */
package cn.sylatec.library.log.upload;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.library.util.SessionInfo;
import cn.sylatec.library.log.model.UploadResponseBean;
import cn.sylatec.library.log.util.EncryptUtils;
import cn.sylatec.library.log.util.ListSerializer;
import cn.sylatec.library.log.util.LogFileStorage;
import cn.sylatec.library.log.util.LogUtils;
import cn.sylatec.sso.v2.api.interceptor.CommonParamsInterceptor;
import cn.sylatec.sso.v2.api.interceptor.HeaderInterceptor;
import cn.sylatec.sso.v2.api.interceptor.SessionInterceptor;
import cn.sylatec.sso.v2.util.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class LogUploader {

    /**
     * Lazily built singleton; volatile lets the double-checked lock in getInstance publish a fully
     * constructed instance.
     */
    private static volatile LogUploader instance;
    private Retrofit retrofit;

    /**
     * The first context passed fixes the base URL and is held by the interceptors; later contexts
     * are ignored because the instance is reused.
     */
    private static LogUploader getInstance(Context context) {
        if (instance == null) {
            synchronized (LogUploader.class) {
                if (instance == null) {
                    instance = new LogUploader(context);
                }
            }
        }
        return instance;
    }

    private LogUploader(Context context) {
        OkHttpClient client = createClient(context);
        // isSmsEnabled is read only here, so the chosen host stays the same for the life of the
        // process.
        retrofit = new Retrofit.Builder()
            .baseUrl(
                DeviceInfo.isSmsEnabled(context) ? "http://da.devhost.example/" : "https://da.apphost.example/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build();
    }

    private OkHttpClient createClient(final Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors run in the order they are added, so the anonymous interceptor
        // below sees the request after these three, and its header() calls replace any same-named
        // headers they set.
        builder.addInterceptor(new HeaderInterceptor(context));
        builder.addInterceptor(new CommonParamsInterceptor());
        builder.addInterceptor(new SessionInterceptor(context));

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();

                // 添加统计相关头
                requestBuilder
                    .header("app-session-id", SessionInfo.get().getSessionId())
                    .header("app-mt", AppInfo.getMt())
                    .header("da-sdk-version", "1.9");
                // The user header is only sent while DeviceInfo reports a logged-in user.
                if (DeviceInfo.isLoggedIn(context)) {
                    requestBuilder.header("app-v-user",
                        DeviceInfo.getHashedSessionId(context));
                }

                // Keeps the original method and body; only the headers change.
                requestBuilder.method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
        return builder.build();
    }

    /**
     * Each call asks Retrofit for a LogApi proxy; nothing is cached in this class.
     */
    private LogApi getApi() {
        return createService(LogApi.class);
    }

    public <T> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

    /**
     * Uploads every stored file in the log directory, one request per file. Empty files are
     * deleted without being uploaded. A file is deleted only after a success response, so failed
     * files stay for the next call, such as the one from ForegroundCallbacks.
     */
    public static void uploadLocalFile(final Context context) {
        if (context == null) {
            LogUtils.logInfo("uploadLocalFile: context is null");
            return;
        }
        Observable.just(context)
            .map(new Function<Context, File>() {
                @Override
                public File apply(Context context) {
                    return LogFileStorage.getLogDir(context);
                }
            })
            .filter(new Predicate<File>() {
                @Override
                public boolean test(File file) {
                    // listFiles returns null for a missing path or a non-directory, which ends the
                    // chain without any upload.
                    File[] files = file.listFiles();
                    boolean isExist = files != null && files.length > 0;
                    if (!isExist) {
                        LogUtils.logInfo("uploadLocalFile: uploadLocalFile is empty ");
                    }
                    return isExist;
                }
            })
            .flatMap(new Function<File, Observable<File>>() {
                @Override
                public Observable<File> apply(File file) {
                    return Observable.fromArray(file.listFiles());
                }
            })
            .filter(new Predicate<File>() {
                @Override
                public boolean test(File file) {
                    if (file != null && file.exists()) {
                        if (file.length() > 0) {
                            return true;
                        } else {
                            LogUtils.logInfo("uploadLocalFile:  file is empty ");
                            file.delete();
                        }
                    } else {
                        LogUtils.logInfo("uploadLocalFile:  file is not exists ");
                    }
                    return false;
                }
            })
            .flatMap(new Function<File, Observable<UploadResponseBean>>() {
                @Override
                public Observable<UploadResponseBean> apply(final File file) {
                    // The text read back by readLog goes out with log type 3, the same type that
                    // uploadEncryptJson uses.
                    String encryptedJson = LogFileStorage.readLog(context, file);
                    // zip pairs the single response with its file so onNext knows which file to
                    // delete; the response's file field is overwritten here.
                    return Observable.zip(
                        getInstance(context).getApi().uploadLog(
                            3,
                            encryptedJson,
                            SessionInfo.get().getSessionId(),
                            LogUtils.buildSignature(context)),
                        Observable.just(file),
                        new BiFunction<UploadResponseBean, File, UploadResponseBean>() {
                            @Override
                            public UploadResponseBean apply(UploadResponseBean uploadBaseModel, File file)
                                throws Exception {
                                uploadBaseModel.file = file;
                                return uploadBaseModel;
                            }
                        });
                }
            })
            .subscribeOn(Schedulers.io())
            .subscribe(new Observer<UploadResponseBean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(UploadResponseBean uploadBaseModel) {
                    LogUtils.logInfo("uploadLocalFile: onNext");
                    if (uploadBaseModel.success) {
                        if (uploadBaseModel.file != null) {
                            uploadBaseModel.file.delete();
                        }
                        LogUtils.logInfo("上传成功");
                    } else {
                        LogUtils.logInfo("上传失败");
                    }
                }

                // An error from any file's request ends the whole stream, so files not yet
                // uploaded wait for a later call.
                @Override
                public void onError(Throwable e) {
                    LogUtils.logInfo("uploadLocalFile: onError " + e.getMessage());
                }

                @Override
                public void onComplete() {

                }
            });
    }

    /**
     * Serializes the event maps, encrypts the text with EncryptUtils and posts it; a null context
     * or an empty list is logged and dropped.
     */
    public static void upload(Context context, List<Map<String, Object>> list) {
        if (context == null) {
            LogUtils.logInfo("upload: context is null");
            return;
        }
        if (list == null || list.isEmpty()) {
            LogUtils.logInfo("upload: list is null");
            return;
        }
        String encrypted = EncryptUtils.encrypt(ListSerializer.serialize(list));
        uploadEncryptJson(context, encrypted);
    }

    /**
     * json is the already encrypted payload; on any failure it is written back to local storage
     * instead of being lost.
     */
    private static void uploadEncryptJson(final Context context, final String json) {
        if (context == null) {
            LogUtils.logInfo("uploadEncryptJson: context is null");
            return;
        }
        if (TextUtils.isEmpty(json)) {
            LogUtils.logInfo("uploadEncryptJson: json is null");
            return;
        }

        getInstance(context).getApi()
            .uploadLog(3,
                json,
                SessionInfo.get().getSessionId(),
                LogUtils.buildSignature(context))
            .subscribeOn(Schedulers.io())
            .subscribe(new Observer<UploadResponseBean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(UploadResponseBean uploadResponseBean) {
                    LogUtils.logInfo("uploadEncryptJson:onNext");
                    if (uploadResponseBean.success) {
                        LogUtils.logInfo("uploadEncryptJson upload success");
                    } else {
                        LogUtils.logInfo("uploadEncryptJson upload fail");
                        // A failure reported by the server also stores the payload, just like a
                        // network error below.
                        LogFileStorage.writeLog(context, json);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogUtils.logInfo("uploadEncryptJson:onError " + e.getMessage());
                    LogFileStorage.writeLog(context, json);
                }

                @Override
                public void onComplete() {

                }
            });
    }

    /**
     * Uploads each non-empty file in the zip directory as a multipart request with log type 1, and
     * deletes it after a success response. Empty files are deleted, and failed uploads leave the
     * file in place. Analytics.init calls this on each init.
     */
    @Deprecated
    public static void uploadZipEvent(final Context context) {
        if (context == null) {
            LogUtils.logInfo("uploadZipEvent: context is null");
            return;
        }
        Observable.just(context)
            .map(new Function<Context, File>() {
                @Override
                public File apply(Context context) {
                    return LogFileStorage.getZipDir(context);
                }
            })
            .filter(new Predicate<File>() {
                @Override
                public boolean test(File file) {
                    File[] files = file.listFiles();
                    boolean hasFile = files != null && files.length > 0;
                    if (!hasFile) {
                        LogUtils.logInfo("uploadFile: logFileDir is empty ");
                    }
                    return hasFile;
                }
            })
            .flatMap(new Function<File, Observable<File>>() {
                @Override
                public Observable<File> apply(File file) {
                    return Observable.fromArray(file.listFiles());
                }
            })
            .filter(new Predicate<File>() {
                @Override
                public boolean test(File file) {
                    if (file == null || !file.exists()) {
                        LogUtils.logInfo("uploadFile: zip file is not exists ");
                        return false;
                    } else {
                        if (file.length() == 0) {
                            LogUtils.logInfo("uploadFile: zip file empty ");
                            file.delete();
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            })
            .flatMap(new Function<File, Observable<UploadResponseBean>>() {
                @Override
                public Observable<UploadResponseBean> apply(final File file) {
                    HashMap<String, RequestBody> hashMap = new HashMap<>();
                    // Text parts are created with a null media type, so they carry no Content-Type
                    // header.
                    hashMap.put("sid",
                        RequestBody.create(null, SessionInfo.get().getSessionId()));
                    hashMap.put("sign",
                        RequestBody.create(null, LogUtils.buildSignature(context)));
                    hashMap.put("logType",
                        RequestBody.create(null, "1"));
                    // Retrofit puts the map key into the part's Content-Disposition as name="key",
                    // so the quotes inside this key add a filename. For a.zip the key is lf";
                    // filename="a.zip and the header becomes form-data; name="lf";
                    // filename="a.zip".
                    hashMap.put(
                        "lf" + "\"; filename=\"" + file.getName(),
                        RequestBody.create(MediaType.parse("application/x-zip-compressed"), file));
                    return Observable.zip(
                        getInstance(context).getApi().uploadMultipart(hashMap),
                        Observable.just(file),
                        new BiFunction<UploadResponseBean, File, UploadResponseBean>() {
                            @Override
                            public UploadResponseBean apply(
                                UploadResponseBean uploadBaseModel, File o)
                                throws Exception {
                                // Uses the file captured by apply rather than the zipped value;
                                // both refer to the same file.
                                uploadBaseModel.file = file;
                                return uploadBaseModel;
                            }
                        });
                }
            })
            .subscribeOn(Schedulers.io())
            .subscribe(new Observer<UploadResponseBean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                // An unsuccessful response is not logged here and leaves the zip file in place.
                @Override
                public void onNext(UploadResponseBean uploadBaseModel) {
                    LogUtils.logInfo("uploadFile: onNext");
                    if (uploadBaseModel.success) {
                        if (uploadBaseModel.file != null) {
                            uploadBaseModel.file.delete();
                        }
                        LogUtils.logInfo("上传成功");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogUtils.logInfo("uploadFile: onError " + e.getMessage());
                }

                @Override
                public void onComplete() {

                }
            });
    }
}
