/*
 * Shows a clinical pathway's summary, read from the local database, and lets an activated user
 * open it or download its file. onCreate reads the title and id from the Intent extras, writes a
 * browse entry, fills the views from getPathwayDetail and keeps createDate for the download
 * checks. onDownloadClick checks activation, then whether the local file is ready, then a year and
 * expiry comparison against createDate, then the network, before requestDownload runs; saveToFile
 * writes the reply on a worker thread. Outcomes reach PathwayHandler as Message what codes.
 * updateDownloadButton treats a pathway as downloaded only if the saved JSON has a non-empty body
 * for category 2.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.NeedActiveDialog;
import cn.sylatec.medicinehelper.dialog.UpgradeCodeDialog;
import cn.sylatec.medicinehelper.model.CommonResponse;
import cn.sylatec.medicinehelper.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.model.PathwayInfoBean;
import cn.sylatec.medicinehelper.model.PathwayInfoResponse;
import cn.sylatec.medicinehelper.provider.history.BrowseRecord;
import cn.sylatec.medicinehelper.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.CommonParams;
import cn.sylatec.medicinehelper.util.DateUtils;
import cn.sylatec.medicinehelper.util.DialogUtils;
import cn.sylatec.medicinehelper.util.ErrorMessages;
import cn.sylatec.medicinehelper.util.FileUtils;
import cn.sylatec.medicinehelper.util.JsonUtils;
import cn.sylatec.medicinehelper.util.NetworkUtils;
import cn.sylatec.medicinehelper.util.RetrofitFactory;
import cn.sylatec.medicinehelper.util.ToastUtils;
import cn.sylatec.medicinehelper.util.UserUtils;
import cn.sylatec.medicinehelper.widgets.ToolbarConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PathwayInfo extends BaseActivity {
    String pageName;
    /**
     * Receives what -2 or -5 for download errors, -3 for a failed request or write, and 2 then 1
     * after a successful save.
     */
    PathwayHandler handler = new PathwayHandler(this);
    long pathwayId; //clinic pathway Id
    private String title;
    private TextView titleView;
    /**
     * Holds the creation date from the database row; the download checks use it as the pathway's
     * update time.
     */
    private String createDate;
    private TextView downloadButton;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_cpinfo2);

        pageName = "clinical_abstract";

        Bundle extras = getIntent().getExtras();
        // The title may be missing; it is used for the browse record and analytics labels.
        title = extras.getString("title");
        // Defaults to -1 when the extra is missing; the database lookup, file paths and requests
        // all use this id.
        pathwayId = extras.getLong("id", -1);

        setupToolbar();


        //保存一份浏览历史记录
        BrowseRecord r = new BrowseRecord();
        // The browse entry is written on every onCreate with type 5, before any detail is loaded;
        // a null title is stored as an empty string.
        r.setType(5);
        r.setId(pathwayId);
        String recordTitle = TextUtils.isEmpty(title) ? "" : title;
        r.setTitle(recordTitle);
        r.insert(getContentResolver());

        titleView = (TextView)findViewById(R.id.clinic_title);
        TextView firstDiagnosis = (TextView)findViewById(R.id.first_diagnosis);
        TextView year = (TextView)findViewById(R.id.pathway_year);
        TextView oprName = (TextView)findViewById(R.id.operation_name);
        downloadButton = (TextView)findViewById(R.id.detail);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });

        // Read synchronously on the main thread; the fields below assume a non-null bean.
        PathwayDetailBean bean = MyApplication.getDbHelper().getPathwayDetail(pathwayId);

        titleView.setText(bean.title);
        year.setText(String.format("年份：%s", bean.year));
        // Name and code are joined as "name(code)" on a second line after the label.
        firstDiagnosis.setText(String.format("第一诊断：\n%s(%s)", bean.firstDiagnosis, bean.firstDiagnosisCode));
        // The operation row is filled only when a name exists; otherwise it keeps its layout text.
        if (!TextUtils.isEmpty(bean.operationName) ) {
            oprName.setText(String.format("手术名称：\n%s (%s)", bean.operationName, bean.operationNameCode));
        }

        createDate = bean.createDate;
        // The button state depends on local data only, so it is correct as soon as onCreate ends.
        updateDownloadButton();
    }

    private void setupToolbar() {
        Toolbar toolbarView = (Toolbar)findViewById(R.id.toolbar);
        ToolbarConfig toolbarConfig = new ToolbarConfig(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarConfig.setTitle(0, getString(R.string.clinical_pathways));
        super.initToolbar(toolbarView, toolbarConfig);
    }

    final void onDownloadClick() {
        // Only the innermost branch, after every check passes, sends a request.
        if (MyApplication.activeCodeManager.isActivated()) {
            // A ready local file opens the detail screen directly without contacting the server.
            if (MyApplication.isPathwayFileReady(pathwayId, 1)) {
                openDetail();
            } else {
                //检查版本
                String armedVersion = MyApplication.dataVersion;
                long updateTime;
                if (TextUtils.isEmpty(createDate)) {
                    // Without a createDate, the current time stands in, so an activation that has
                    // already expired leads to the upgrade dialog.
                    updateTime = System.currentTimeMillis(); //显示升级提示对话框
                } else {
                    // Compares the first four characters as years. For example, createDate
                    // "2022-05-01 00:00:00" against a dataVersion starting "2021" gives 2022 >
                    // 2021, so a toast is shown and the click ends.
                    if (createDate.length() > 4 && !TextUtils.isEmpty(armedVersion) && armedVersion.length() > 4) {
                        String updateYear = createDate.substring(0, 4);
                        String versionYear = armedVersion.substring(0, 4);
                        int intUpdateYear = Integer.valueOf(updateYear);
                        int intAppYear = Integer.valueOf(versionYear);
                        if (intUpdateYear > intAppYear) {
                            ToastUtils.showToast(this, R.string.ver_incompatible_tip);
                            return;
                        }
                    }
                    Date updateDate = DateUtils.parse(createDate, "yyyy-MM-dd hh:mm:ss");
                    updateTime = updateDate.getTime();
                }
                // When the update time is later than the activation's expiry, the upgrade dialog
                // replaces the download; a null maxDate skips the comparison.
                Date maxDate = DateUtils.parse(MyApplication.activeCodeManager.getExpireDate(), "yyyy-MM-dd hh:mm:ss");
                if (null != maxDate && updateTime > maxDate.getTime()) {
                    DialogUtils.showDialog(this, UpgradeCodeDialog.newInstance(), "UpgradeCodeDialog");
                } else {
                    //判断网络
                    if (!NetworkUtils.isConnected(this)) {
                        ToastUtils.showToast(this, R.string.no_internet_tip);
                        return;
                    }
                    // Logged only when a download request is about to be sent.
                    AnalyticsUtils.onPageEvent(this, pageName, "download_clinical_detail", String.valueOf(pathwayId), title);
                    requestDownload();
                }
            }
        } else {
            DialogUtils.showDialog(this, NeedActiveDialog.newInstance(), "NeedActive");
        }
    }

    private void requestDownload() {
        ApiService apiService = RetrofitFactory.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class);
        Map<String, String> paramsMap = CommonParams.getParams();
        if (MyApplication.activeCodeManager.isActivated()) {
            // The unconditional put below replaces this entry, so the final map holds
            // getActiveCode() either way.
            paramsMap.put("activeCode", MyApplication.activeCodeManager.getActiveCode());
        }
        paramsMap.put("pathwayId", String.valueOf(pathwayId));
        paramsMap.put("type", String.valueOf(MyApplication.activeCodeManager.getType()));
        paramsMap.put("activeCode", MyApplication.activeCodeManager.getActiveCode());
        apiService
                .downloadPathway(paramsMap)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (response != null) {
                            CommonResponse respObj = response.body();
                            if (respObj != null) {
                                // Good replies need error == -1, an empty message and success
                                // true; success false with no error saves nothing and posts
                                // nothing.
                                if (respObj.error == -1 && TextUtils.isEmpty(respObj.message)) {
                                    if (respObj.success) {
                                        // Gson re-serializes the whole response, and
                                        // hasCategoryBody later parses this same file as a
                                        // PathwayInfoResponse.
                                        saveToFile(new com.google.gson.Gson().toJson(respObj), MyApplication.getPathwayFilePath(pathwayId));
                                    }
                                } else {
                                    showError(respObj);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        Message msg = new Message();
                        // Any file left at the pathway path is deleted so that a partial file is
                        // not treated as downloaded.
                        File file = new File(MyApplication.getPathwayFilePath(pathwayId));
                        msg.what = -3;
                        if(file.exists()){
                            file.delete();//删除可能存在的残留文件
                        }
                        handler.sendMessage(msg);
                    }
                });
    }

    private void showError(CommonResponse respObj) {
        int errorCode = respObj.error;
        // Codes 7 and 1 post what -5 with no text. Others post what -2 with code 14 or 15 text, an
        // ErrorMessages lookup, or the server message when the lookup is empty.
        if (errorCode == 7 || errorCode == 1) {
            Message msg = new Message();
            msg.what = -5;
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = -2;
            String errorMsg = ErrorMessages.getMessage(errorCode);
            if (errorCode == 14) {
                errorMsg = getString(R.string.ac_already_used, UserUtils.getActiveLimit());
            } else if (errorCode == 15) {
                errorMsg = getString(R.string.day_limit_tip);
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                msg.obj = errorMsg;
            } else {
                msg.obj = respObj.message;
            }
            handler.sendMessage(msg);
        }
    }



    /**
     * The write runs on a new thread. The handler gets what 2, then the database flag is set, then
     * what 1 is posted. An IOException deletes the file and posts what -3.
     */
    private void saveToFile(final String result, final String path) {
        // The file write and the database update run on this thread, and results go back only
        // through handler messages.
        new Thread() {
            @Override
            public void run() {
                PrintWriter out = null;
                File file = new File(path);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    out = new PrintWriter(path);
                    out.println(result);
                    out.close();
                    Message msg = new Message();
                    // What 2 precedes setting the database flag and what 1 follows it.
                    msg.what = 2;
                    handler.sendMessage(msg);
                    MyApplication.getDbHelper().setPathwayDownloaded(pathwayId, true);

                    Message m = new Message();
                    m.what = 1;
                    handler.sendMessage(m);
                } catch (IOException e) {
                    // On an IOException the partial file is removed and what -3 is posted without
                    // setting the flag.
                    if (file.exists()) {
                        file.delete();
                    }
                    Message failMsg = new Message();
                    failMsg.what = -3;
                    handler.sendMessage(failMsg);
                    return;
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }.start();
    }

    final void updateDownloadButton() {
        // Needs both the database flag and a category 2 body in the saved file. hasCategoryBody
        // may delete the file, so this check can also clear a download.
        if (MyApplication.isPathwayDownloaded(pathwayId) && hasCategoryBody(pathwayId, 2)) {
            downloadButton.setText(getString(R.string.open_pathway));
            downloadButton.setBackgroundResource(R.drawable.btn_green_selector);
        } else {
            downloadButton.setText(getString(R.string.download_pathway));
            downloadButton.setBackgroundResource(R.drawable.btn_bg_selector);
        }
    }


    //检查下载文件中是否有指定category的数据
    private boolean hasCategoryBody(long id, long category){
        // Parses the saved file and returns whether the first entry with the given category has a
        // non-empty body. The file is deleted only when no entry matches, when success is false or
        // when the list is null or empty. A matching entry with an empty body returns false but
        // keeps the file, and an IOException returns false without deleting.
        try {
            String path =MyApplication.getPathwayFilePath(id);
            PathwayInfoResponse infoResponse = JsonUtils.fromJson(FileUtils.readFile(path), PathwayInfoResponse.class);
            if (infoResponse.success) {
                List<PathwayInfoBean> bodyList = infoResponse.data;
                if (bodyList != null && !bodyList.isEmpty()) {
                    for (PathwayInfoBean bean: bodyList) {
                        if (bean.category == category) {
                            return !TextUtils.isEmpty(bean.body);
                        }
                    }
                }
            }
            //若没有对应category的数据，先删除文件
            File file = new File(path);
            if(file.exists()) {
                file.delete();
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }


    final void openDetail() {
        AnalyticsUtils.onPageEvent(this, pageName, "read_clinical_detail", String.valueOf(pathwayId), title);
        Intent intent = new Intent(this, ClinicDetailActivity.class);
        intent.putExtra("id", pathwayId);
        // Passes the title view's CharSequence, which is the database title set in onCreate.
        intent.putExtra("title", titleView.getText());
        openActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.onPageStart(this, pageName);
        // This event is logged on every resume.
        AnalyticsUtils.onEvent(this, "show_pathway-simple", "", String.valueOf(pathwayId), "");
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onPageStart in onResume, but it ends the page only on onStop, so a paused
        // screen that stays visible is still counted.
        AnalyticsUtils.onPageEnd(this, pageName);
    }
}
