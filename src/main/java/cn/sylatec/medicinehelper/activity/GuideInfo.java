/*
 * Shows one guide's summary screen and lets an activated user open it or download its file.
 * onCreate reads the guide id from the launching Intent, wires the views and starts an
 * asynchronous info request. That reply fills the views, stores modifyDate in updateDate and
 * records a browse entry. A click on the download button checks activation, then whether the local
 * file is ready, then a year and expiry comparison, then the network, before downloadGuide runs;
 * its reply is written to disk on a worker thread by saveToFile. Outcomes from callbacks and that
 * thread reach GuideHandler as Message what codes.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.NeedActiveDialog;
import cn.sylatec.medicinehelper.dialog.UpgradeCodeDialog;
import cn.sylatec.medicinehelper.model.CommonStrResponse;
import cn.sylatec.medicinehelper.model.GuideItem;
import cn.sylatec.medicinehelper.provider.history.BrowseRecord;
import cn.sylatec.medicinehelper.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.CommonParams;
import cn.sylatec.medicinehelper.util.DateUtils;
import cn.sylatec.medicinehelper.util.DialogUtils;
import cn.sylatec.medicinehelper.util.ErrorMessages;
import cn.sylatec.medicinehelper.util.NetworkUtils;
import cn.sylatec.medicinehelper.util.RetrofitFactory;
import cn.sylatec.medicinehelper.util.ToastUtils;
import cn.sylatec.medicinehelper.util.UserUtils;
import cn.sylatec.medicinehelper.widgets.ToolbarConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideInfo extends BaseActivity {
    /**
     * Holds the modifyDate string from the info reply and stays null until that reply is shown;
     * the download click treats null or empty as the current time.
     */
    String updateDate;
    private TextView magazineView, sizeView, downloadButton;
    String pageName;
    /**
     * Set to -1 when the Intent has no "id" extra; that value is still used for the requests, file
     * paths and browse record.
     */
    long guideId;

    /**
     * Receives what -1 with the server message in obj for a failed info reply, -2 with text in obj
     * or -5 without text for download errors, -3 for a failed request or write, and 2 then 1 after
     * a successful save.
     */
    GuideHandler handler = new GuideHandler(this);

    TextView titleView;

    private TextView summaryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_info);

        pageName = "guide_abstract";

        setupToolbar();

        titleView = (TextView)findViewById(R.id.guide_title);
        summaryView = (TextView)findViewById(R.id.guide_summary);
        // The summary TextView scrolls its own text when it is longer than the view.
        summaryView.setMovementMethod(ScrollingMovementMethod.getInstance());
        magazineView = (TextView)findViewById(R.id.magazine);
        sizeView = (TextView)findViewById(R.id.size);
        downloadButton = (TextView)findViewById(R.id.detail);
        downloadButton.setOnClickListener(downloadClickListener);
        guideId = getIntent().getLongExtra("id", -1);

        // The request is asynchronous, so the views stay empty until the reply arrives.
        loadGuideInfo();
        // Sets the button from local state right away; showGuideItem calls this again once the
        // reply is shown.
        updateDownloadButton();
    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Checks run in a fixed order: activation, then the local file, then version and
            // expiry, then the network. Only the last branch sends a request.
            if (MyApplication.activeCodeManager.isActivated()) {
                if (MyApplication.isGuideFileReady(guideId, 1)) {
                    openGuideDetail();
                } else {
                    //检查版本
                    String armedVersion = MyApplication.dataVersion;
                    long updateTime;
                    // Before the info reply arrives updateDate is null, so the current time stands
                    // in as the guide's update time and any expiry date already passed leads to
                    // the upgrade dialog.
                    if (TextUtils.isEmpty(updateDate)) {
                            updateTime = System.currentTimeMillis(); //显示升级提示对话框
                    } else {
                        // Only the first four characters are compared, as years. For example,
                        // updateDate "2021-03-01 10:00:00" against a dataVersion starting "2020"
                        // gives 2021 > 2020, so a toast is shown and nothing downloads. Both
                        // prefixes must be digits for Integer.valueOf to succeed.
                        if (updateDate.length() > 4 && !TextUtils.isEmpty(armedVersion) && armedVersion.length() > 4) {
                            String updateYear = updateDate.substring(0, 4);
                            String versionYear = armedVersion.substring(0, 4);
                            int intUpdateYear = Integer.valueOf(updateYear);
                            int intAppYear = Integer.valueOf(versionYear);
                            if (intUpdateYear > intAppYear) {
                                ToastUtils.showToast(GuideInfo.this, R.string.ver_incompatible_tip);
                                return;
                            }
                        }
                        // The local Date shadows the field, so the string is reached through
                        // GuideInfo.this.updateDate.
                        Date updateDate = DateUtils.parse(GuideInfo.this.updateDate, "yyyy-MM-dd hh:mm:ss");
                        updateTime = updateDate.getTime();
                    }
                    // When the guide's update time is later than the activation's expiry date, the
                    // upgrade dialog replaces the download. A null maxDate skips this check.
                    Date maxDate = DateUtils.parse(MyApplication.activeCodeManager.getExpireDate(), "yyyy-MM-dd hh:mm:ss");
                    if (null != maxDate && updateTime > maxDate.getTime()) {
                        DialogUtils.showDialog(GuideInfo.this, UpgradeCodeDialog.newInstance(), "UpgradeCodeDialog");
                    } else {
                        //判断网络
                        if (!NetworkUtils.isConnected(GuideInfo.this)) {
                            ToastUtils.showToast(GuideInfo.this, R.string.no_internet_tip);
                            return;
                        }
                        // The event is logged only when a download request is actually about to be
                        // sent.
                        AnalyticsUtils.onPageEvent(GuideInfo.this, pageName, "click_download_guide", String.valueOf(guideId), titleView.getText().toString());
                        downloadGuide();
                    }
                }
            } else {
                showActiveDialog();
            }
        }
    };

     private void loadGuideInfo() {
         RetrofitFactory.getRetrofit(ApiConfig.getBaseUrl())
                .create(ApiService.class).getGuideInfo(CommonParams.getParams(), String.valueOf(guideId)).enqueue(new Callback<GuideItem>() {
            @Override
            public void onResponse(Call<GuideItem> call, Response<GuideItem> response) {
                // progressDialog comes from BaseActivity and may be unset; both callbacks dismiss
                // it before handling the result.
                if (progressDialog != null ) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    GuideItem item = response.body();
                    if (item != null) {
                        // A reply counts as good only with error == -1 and an empty message. A
                        // null body is ignored with no message to the user.
                        if (item.error == -1 && TextUtils.isEmpty(item.message)) {
                            //正常返回数据
                            showGuideItem(item);
                            //保存一份浏览历史记录
                            if (!TextUtils.isEmpty(item.title)) {
                                // A browse entry is written only when the reply has a title, once
                                // per successful load, with type 4.
                                BrowseRecord r = new BrowseRecord();
                                r.setId(guideId);
                                r.setTitle(item.title);
                                r.setType(4);
                                r.insert(getContentResolver());
                            }
                        } else {
                            //有错误码
                            String message = item.message;
                            Message msg = new Message();
                            msg.what = -1;
                            msg.obj = message;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GuideItem> call, Throwable t) {
                if (progressDialog != null ) {
                    progressDialog.dismiss();
                }
                // Network or parse failures show a generic request error toast directly instead of
                // going through the handler.
                ToastUtils.showRequestError(GuideInfo.this);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes the id and the title and magazine text currently shown, so it reflects the last
     * showGuideItem call.
     */
    final void openGuideDetail() {
        AnalyticsUtils.onPageEvent(this, pageName, "read_guide_detail", String.valueOf(guideId), titleView.getText().toString());

        Intent intent = new Intent(this, GuideDetailActivity.class);
        intent.putExtra("id", guideId);
        intent.putExtra("title", titleView.getText().toString());
        intent.putExtra("magazine", magazineView.getText().toString());
        openActivity(intent);
    }


    final void downloadGuide() {
        ApiService apiService = RetrofitFactory.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        // Adds guideId and, when activated, the active code to the shared request parameters.
        Map<String, String> params = CommonParams.getParams();
        params.put("guideId", String.valueOf(guideId));
        if (MyApplication.activeCodeManager.isActivated()) {
            params.put("activeCode", MyApplication.activeCodeManager.getActiveCode());
        }
        apiService.downloadGuide(params).enqueue(new Callback<CommonStrResponse>() {
            @Override
            public void onResponse(Call<CommonStrResponse> call, Response<CommonStrResponse> response) {
                if (response != null) {
                    CommonStrResponse respData = response.body();
                    if (respData != null) {
                        if (respData.error == -1 && TextUtils.isEmpty(respData.message)) {
                            // A reply with error -1 and an empty message but success false saves
                            // nothing and posts nothing.
                            if (respData.success) {
                                // The whole response object is serialized back to JSON with Gson,
                                // so the file holds that JSON rather than only the data field.
                                saveToFile(new com.google.gson.Gson().toJson(respData), MyApplication.getGuideFilePath(guideId));
                            }
                        } else {
                            showError(respData);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonStrResponse> call, Throwable t) {
                Message msg = new Message();
                // Any file already at the guide path is deleted before what -3 is posted.
                File file = new File(MyApplication.getGuideFilePath(guideId));
                msg.what = -3;
                if(file.exists()){
                    file.delete();//删除可能存在的残留文件
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void showError(CommonStrResponse respData) {
        int errorCode = respData.error;
        // Codes 7 and 1 post what -5 with no text. Every other code posts what -2: code 14 uses
        // ac_already_used filled with the active limit, code 15 uses day_limit_tip, others use
        // ErrorMessages, and an empty lookup falls back to the server message.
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
                msg.obj = respData.message;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * The write runs on a new thread. The handler gets what 2 after the write, then the guide is
     * flagged as downloaded in the database, then what 1 is posted. An IOException deletes the
     * file and posts what -3.
     */
    private void saveToFile(final String result, final String path) {
        // Runs off the main thread, so this code reports only through handler messages.
        new Thread() {

            @Override
            public void run() {
                PrintWriter out = null;
                File file = new File(path);
                try {
                    // PrintWriter on a path truncates an existing file, so a previous download is
                    // fully replaced.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    out = new PrintWriter(path);
                    out.println(result);
                    out.close();
                    Message msg = new Message();
                    // What 2 is posted before the database flag is set and what 1 after it, so the
                    // handler always sees 2 before 1 for the same save.
                    msg.what = 2;
                    handler.sendMessage(msg);
                    MyApplication.getDbHelper().setGuideDownloaded(guideId, true);

                    Message m = new Message();
                    m.what = 1;
                    handler.sendMessage(m);
                } catch (IOException e) {
                    // An IOException removes the partly written file and posts what -3; the
                    // database flag is not set.
                    if (file.exists()) {
                        file.delete();
                    }
                    Message errMsg = new Message();
                    errMsg.what = -3;
                    handler.sendMessage(errMsg);
                    return;
                } finally {
                    if (out != null) {
                        // Closing a PrintWriter that is already closed has no effect, so the
                        // earlier close followed by this one is harmless.
                        out.close();
                    }
                }
            }
        }.start();
    }


    final void showActiveDialog() {
        DialogUtils.showDialog(this, NeedActiveDialog.newInstance(), "NeedActive");
    }

    private void setupToolbar() {
        Toolbar toolbarView = (Toolbar)findViewById(R.id.toolbar);
        ToolbarConfig toolbarConfig = new ToolbarConfig(this, 10) {
            @Override
            protected void onBackClick() {
                // The toolbar's back action finishes this activity.
                finish();
            }
        };
        toolbarConfig.setTitle(0, getString(R.string.guide));
        super.initToolbar(toolbarView, toolbarConfig);
    }

    private void showGuideItem(GuideItem item) {
        if (item == null) {
            return;
        }
        titleView.setText(item.title);
        if (!TextUtils.isEmpty(item.summary)) {
            summaryView.setText(Html.fromHtml(item.summary));
        }
        // Magazine and year are joined by one space; a null field appears as the text "null".
        magazineView.setText(String.format("%s %s", item.magazine, item.year));
        double fileSize = item.size;
        // Divides by 1024 and shows one decimal place; for example, size 153600 shows as "150.0K".
        double sizeInKb = fileSize/1024;
        sizeView.setText(String.format("文档大小：%s", String.format("%.1fK", sizeInKb)));
        updateDate = item.modifyDate;
        updateDownloadButton();
    }

    final void updateDownloadButton() {
        if(MyApplication.isGuideDownloaded(guideId)) {
            // Green "open" style when the guide is flagged downloaded, otherwise the download
            // style.
            downloadButton.setText(getString(R.string.open));
            downloadButton.setBackgroundResource(R.drawable.btn_green_selector);
        } else {
            downloadButton.setText(getString(R.string.download));
            downloadButton.setBackgroundResource(R.drawable.btn_bg_selector);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This call is paired with onPageEnd in onPause.
        AnalyticsUtils.onPageStart(this, pageName);
        // This event is logged on every resume, including a return from the detail screen.
        AnalyticsUtils.onEvent(this, "show_guide-simple", "", String.valueOf(guideId), "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtils.onPageEnd(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
