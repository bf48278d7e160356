/*
 * Loads a pathway's summary for the view and downloads the full pathway to a local file, reporting
 * the download through the activity's handler. loadDetail asks the data repository and passes
 * non-null results to showPathwayDetail. downloadPathway fetches items from the drug service,
 * wraps them in a results object, turns that into JSON and writes it on an I/O thread. Success
 * sends DISMISS_PROGRESS, marks the pathway downloaded, then sends DOWNLOADED_OK. A failure
 * deletes the file at the pathway path and sends DOWNLOAD_ERROR or UN_AUTHORIZED. Every request is
 * registered through addDisposable on the base presenter.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

import android.content.Context;
import android.os.Message;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ClinicPathwayPresenter extends BasePresenter<ClinicPathwayContract.PathwayView> {

    private HistoryValues provider;
    private DataRepository dataStore;
    private DrugService networkService;
    private Context context;
    /**
     * Id from the latest downloadPathway call; saveToFile reads this field, not its own argument,
     * when it marks the pathway downloaded.
     */
    private long pathwayId;

    public ClinicPathwayPresenter(ClinicPathwayContract.PathwayView view,
                                  DataRepository dataStore,
                                  DrugService networkService,
                                  HistoryValues provider,
                                  CommonApplication context) {
        // The view field is inherited from BasePresenter, and the callbacks below call it.
        this.view = view;
        this.dataStore = dataStore;
        this.networkService = networkService;
        this.provider = provider;
        this.context = context;
    }

    /**
     * Null data is ignored, and the view keeps its initial text. An error is shown as a toast.
     */
    public void loadDetail(long id) {
        addDisposable(dataStore.loadPathwayDetail(id, new ResultCallback<PathwayDetailBean>() {
            @Override
            public void onSuccess(PathwayDetailBean data) {
                if (data != null) {
                    view.showPathwayDetail(data);
                }
            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.showError(context);
            }
        }));
    }

    public void downloadPathway(long id, final ClinicPathwaySimpleActivity.PathwayHandler handler) {
        this.pathwayId = id;
        // The id is sent as a String and the second argument is fixed at "3"; the returned list is
        // wrapped before saving.
        addDisposable(networkService.downloadClinicalPathway(String.valueOf(id), "3", new ResultCallback<ArrayList<CommonRstItem>>() {
            @Override
            public void onSuccess(ArrayList<CommonRstItem> data) {
                // The list is set as items on a Results object, so the file holds the serialised
                // wrapper rather than a bare list.
                CommonResults.Results<CommonRstItem> results = new CommonResults.Results<>();
                results.items = data;
                saveToFile(new Gson().toJson(results), FilePaths.getPathwayFilePath(id), handler);
            }

            @Override
            public void onError(Throwable e) {
                handleDownloadError(e, id, handler);
            }
        }));
    }

    /**
     * An unauthorized ApiException maps to UN_AUTHORIZED, and any other error maps to
     * DOWNLOAD_ERROR with its message. Either way, a file left at the pathway path is removed
     * before the message is sent.
     */
    private void handleDownloadError(Throwable throwable, long id, ClinicPathwaySimpleActivity.PathwayHandler handler) {
        // Message.obtain(handler) sets the handler as target, so the message is delivered to
        // PathwayHandler on the handler's thread.
        Message msg = Message.obtain(handler);
        if (throwable instanceof ApiException) {
            ApiException exception = (ApiException) throwable;
            if (exception.isUnauthorized()) {
                msg.what = ClinicPathwaySimpleActivity.UN_AUTHORIZED;
                msg.obj = exception.message;
            } else {
                msg.what = ClinicPathwaySimpleActivity.DOWNLOAD_ERROR;
                msg.obj = exception.message;
            }
        } else {
            msg.what = ClinicPathwaySimpleActivity.DOWNLOAD_ERROR;
            msg.obj = throwable.getMessage();
        }
        // 出错时删除已下载好的数据
        File file = new File(FilePaths.getPathwayFilePath(id));
        if (file.exists()) {
            file.delete();
        }
        // The file is removed before the message goes out, so when the handler refreshes the
        // button, isDownloaded no longer finds it.
        handler.sendMessage(msg);
    }

    private void saveToFile(final String content, final String path, final ClinicPathwaySimpleActivity.PathwayHandler handler) {
        // Runs on an RxJava I/O thread, so handler messages are the only way results reach the UI;
        // the returned Disposable is tracked like the network calls.
        addDisposable(Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                PrintWriter printWriter = null;
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // PrintWriter(path) truncates an existing file, so a redownload replaces the
                    // old content.
                    printWriter = new PrintWriter(path);
                    printWriter.println(content);
                    printWriter.close();
                    // PrintWriter does not throw on write errors, so checkError after close is
                    // where a failure shows; it becomes an IOException so the cleanup below runs.
                    if (printWriter.checkError()) {
                        throw new IOException();
                    }

                    // DISMISS_PROGRESS goes first so the handler refreshes the button;
                    // DOWNLOADED_OK follows setPathwayDownloaded and makes the handler open the
                    // detail screen.
                    Message msg = Message.obtain(handler);
                    msg.what = ClinicPathwaySimpleActivity.DISMISS_PROGRESS;
                    handler.sendMessage(msg);
                    dataStore.setPathwayDownloaded(pathwayId, true);

                    // 发送下载成功消息
                    msg = Message.obtain(handler);
                    msg.what = ClinicPathwaySimpleActivity.DOWNLOADED_OK;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // On an I/O failure the partial file is removed and DOWNLOAD_ERROR is sent.
                    if (file.exists()) {
                        file.delete();
                    }
                    Message msg = Message.obtain(handler);
                    msg.what = ClinicPathwaySimpleActivity.DOWNLOAD_ERROR;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                } finally {
                    // This covers an IOException thrown before the close above; closing a
                    // PrintWriter a second time has no effect.
                    if (printWriter != null) {
                        printWriter.close();
                    }
                }
            }
        }));
    }
}
