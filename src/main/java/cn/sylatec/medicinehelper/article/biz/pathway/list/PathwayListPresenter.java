/*
 * Loads pathway categories and per-category pathway lists from the data repository, and downloads
 * single pathways to local files. Results go to the view through PathwayListContract, except
 * downloads, which report to the caller's ResultHandler with numbered messages. A download makes
 * the network call, then on success serializes the items with Gson, writes them on an IO thread,
 * marks the pathway downloaded and sends message 1. On failure it deletes any file at the pathway
 * path and sends -2 or -5. Each asynchronous task is registered through addDisposable.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

import android.content.Context;
import android.os.Message;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import io.reactivex.schedulers.Schedulers;

public class PathwayListPresenter extends BasePresenter<PathwayListContract.PathwayListView>{

    /**
     * Set on each download and read when its file write is scheduled, to mark that pathway as downloaded.
     */
    private long pathwayId;
    /**
     * api holds the DataRepository used for the lists and the downloaded flag; dataRepository
     * holds the DrugService used for the download itself.
     */
    private DataRepository api;
    private Context context;
    private DrugService dataRepository;

    public PathwayListPresenter(PathwayListContract.PathwayListView view, DataRepository config,
            CommonApplication application, DrugService apiService) {
        this.api = config;
        this.view = view;
        this.context = application;
        this.dataRepository = apiService;
    }

    public void loadCategories() {
        addDisposable(api.loadPathwayCategories(new ResultCallback<ArrayList<PathwayCategoryBean>>() {
            @Override
            public void onSuccess(ArrayList<PathwayCategoryBean> list) {
                // A null or empty list is treated like a failure and shows the same message as
                // onError.
                if (list != null && !list.isEmpty()) {
                    view.showCategories(list);
                } else {
                    view.showError("数据库异常, 请稍后重试！");
                }
            }

            @Override
            public void onError(Throwable e) {
                view.showError("数据库异常, 请稍后重试！");
            }
        }));
    }

    public void loadFavorites(long categoryId) {
        addDisposable(api.loadPathwaysByCategory(categoryId, new ResultCallback<ArrayList<FavoriteBean>>() {
            @Override
            public void onSuccess(ArrayList<FavoriteBean> list) {
                // Unlike loadCategories, an empty result and any error are silent here, so the
                // view keeps whatever it showed before.
                if (list != null && !list.isEmpty()) {
                    view.showFavorites(list);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        }));
    }

    public void downloadPathway(final long id, final ClinicPathwaySpecificListActivity.ResultHandler handler) {
        pathwayId = id;
        // Without a connection only a toast is shown and the handler gets no message, so the page
        // receives no result for this click.
        if (!NetworkUtils.isConnected(context)) {
            ToastUtil.show(context, "请联网下载");
            return;
        }
        // The id is sent as a string together with the fixed argument "3".
        addDisposable(dataRepository.downloadClinicalPathway(String.valueOf(id), "3",
                new ResultCallback<ArrayList<CommonRstItem>>() {
                    @Override
                    public void onSuccess(ArrayList<CommonRstItem> items) {
                        // The items are wrapped in a Results object before serialization, so the
                        // file holds that wrapper rather than a bare list.
                        CommonResults.Results results = new CommonResults.Results<>();
                        results.items = items;
                        pathwayId = id;
                        saveToFile(new Gson().toJson(results), FilePaths.getPathwayFilePath(id), handler);
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleDownloadError(e, id, handler);
                    }
                }));
    }

    // 下载失败时删除残留文件并通知页面
    private void handleDownloadError(Throwable e, long id, ClinicPathwaySpecificListActivity.ResultHandler handler) {
        // An unauthorized ApiException gives -5, which makes the page clear the session and log in
        // again; any other ApiException or throwable gives -2 with its message text. A null text
        // makes the page show its generic download failure string.
        Message message = Message.obtain(handler);
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            if (apiException.isUnauthorized()) {
                message.what = -5;
                message.obj = apiException.message;
            } else {
                message.what = -2;
                message.obj = apiException.message;
            }
        } else {
            message.what = -2;
            message.obj = e.getMessage();
        }
        // Removing the file keeps isCacheValid from treating a leftover file as an up-to-date
        // copy.
        File file = new File(FilePaths.getPathwayFilePath(id));
        if (file.exists()) {
            file.delete();
        }
        handler.sendMessage(message);
    }

    // 在后台线程把内容写入本地文件，成功后标记已下载并通知页面打开详情
    private void saveToFile(final String json, final String path,
            final ClinicPathwaySpecificListActivity.ResultHandler handler) {
        // The id is captured now, before the background task runs, so a later download that
        // changes pathwayId does not change which pathway is marked downloaded.
        final long savedId = pathwayId;
        addDisposable(Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                PrintWriter writer = null;
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // PrintWriter truncates any existing file, and println adds a line break after
                    // the JSON.
                    writer = new PrintWriter(path);
                    writer.println(json);
                    writer.close();
                    Message message = Message.obtain(handler);
                    message.what = 2;
                    handler.sendMessage(message);
                    // setPathwayDownloaded is called before message 1 is sent, so the flag is
                    // requested before the page opens the detail.
                    api.setPathwayDownloaded(savedId, true);
                    Message doneMessage = Message.obtain(handler);
                    doneMessage.what = 1;
                    handler.sendMessage(doneMessage);
                } catch (IOException e) {
                    // On a write failure the file is removed and the page is told of the error.
                    if (file.exists()) {
                        file.delete();
                    }
                    Message errorMessage = Message.obtain(handler);
                    errorMessage.what = -2;
                    errorMessage.obj = e.getMessage();
                    handler.sendMessage(errorMessage);
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
        }));
    }
}
