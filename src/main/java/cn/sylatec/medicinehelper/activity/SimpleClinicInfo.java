/*
 * Shows a clinical pathway summary loaded from the local database, logs the visit as a download
 * record, and lets the user download or open the full pathway. A button click goes to
 * startDownload, which checks activation, an existing download, the pathway year against the app
 * version year, and the activation expiry before fetchClinicDetail sends the request. The network
 * callback either saves the response JSON to the pathway file on a worker thread or posts a
 * negative message code. Every result returns through MessageHandler, which shows toasts,
 * refreshes the button, opens the detail screen or sends the user to sign-in.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.ActiveCodeDialog;
import cn.sylatec.medicinehelper.dialog.UpgradeCodeDialog;
import cn.sylatec.medicinehelper.model.CommonResponse;
import cn.sylatec.medicinehelper.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.model.PathwayInfoBean;
import cn.sylatec.medicinehelper.model.PathwayInfoResponse;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.util.YearCodeUtil;
import cn.sylatec.medicinehelper.util.ErrorMessageUtil;
import cn.sylatec.medicinehelper.util.FileUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.JsonUtils;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.provider.download.DownloadRecord;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.activity.SSOActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimpleClinicInfo extends BaseActivity2 {

    /**
     * Holds the activity only weakly, so messages still pending from the network callback or the
     * save thread do not keep a finished activity alive.
     */
    private final MessageHandler handler = new MessageHandler(this);
    private String title;
    private TextView titleView;
    /**
     * Creation time string from the database bean; startDownload treats an empty value as the
     * newest pathway.
     */
    private String createDate;
    /**
     * Falls back to -1 when the launching intent has no "id" extra.
     */
    private long pathwayId;
    private TextView guideButton;
    /**
     * Set once in onCreate and shared by the page start, page end and event tracking calls.
     */
    private String analyticsPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_info);
        analyticsPage = "clinical_abstract";

        // The launching intent must carry extras, because getExtras is used without a null check;
        // a missing "title" is tolerated further down.
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        pathwayId = extras.getLong("id", -1);

        initToolbar();

        // A type 5 record is inserted every time onCreate runs, including when the activity is
        // recreated.
        DownloadRecord record = new DownloadRecord();
        record.setType(5);
        record.setItemId(pathwayId);
        record.setTitle(TextUtils.isEmpty(title) ? "" : title);

        record.insert(getContentResolver());

        titleView = (TextView) findViewById(R.id.pathway_info_titleView);
        TextView diagnosisView = (TextView) findViewById(R.id.pathway_info_firstDiagnosisView);
        TextView yearView = (TextView) findViewById(R.id.pathway_info_yearView);
        TextView contentView = (TextView) findViewById(R.id.pathway_info_contentView);
        guideButton = (TextView) findViewById(R.id.tv_guide_btn);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });

        MyApplication application = MyApplication.getInstance();
        // Runs a synchronous database lookup and expects a bean for every id.
        PathwayDetailBean bean = application.getDbHelper().getPathwayDetail(pathwayId);
        titleView.setText(bean.title);
        yearView.setText(String.format("年份：%s", bean.year));
        diagnosisView.setText(String.format("第一诊断：\n%s(%s)", bean.firstDiagnosis, bean.firstDiagnosisCode));
        // The surgery line is shown only when an operation name exists; otherwise contentView
        // keeps its layout text.
        if (!TextUtils.isEmpty(bean.operationName)) {
            contentView.setText(String.format("手术名称：\n%s (%s)", bean.operationName, bean.operationNameCode));
        }
        createDate = bean.createDate;
        // Must run after guideButton is assigned above, since updateButtonState sets its text and
        // background.
        updateButtonState();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setItemText(0, getString(R.string.pathway_info_title));
        super.setupToolbar(toolbar, toolbarHelper);
    }

    /**
     * Checks run in a fixed order: an inactive user gets the activation dialog, an already
     * downloaded pathway opens directly, and only then are version and expiry checked before any
     * network use.
     */
    private void startDownload() {
        if (!MyApplication.userActivation.isActivated()) {
            FragmentUtil.showDialog(this, ActiveCodeDialog.newInstance(), "NeedActive");
        } else if (MyApplication.getInstance().isCategoryDownloaded(pathwayId, 1)) {
            // 已下载，打开详情
            openDetail();
        } else {
            long pathwayUpdateTime;
            String currentVersion = MyApplication.appVersion;

            // 判断是否是最新版app
            if (TextUtils.isEmpty(createDate)) {
                // 未提供临床路径创建时间，默认为最新
                pathwayUpdateTime = System.currentTimeMillis();
            } else {
                // Compares the first four characters of each string as years; for example
                // createDate "2019-05-01 10:00:00" and appVersion "2018.3" give 2019 > 2018, so a
                // toast asks for an app update and nothing is downloaded. Either string of four
                // characters or fewer skips this check.
                if (createDate.length() > 4 && !TextUtils.isEmpty(currentVersion) && currentVersion.length() > 4) {
                    String pathwayYear = createDate.substring(0, 4);
                    String appYear = currentVersion.substring(0, 4);
                    if (Integer.valueOf(pathwayYear) > Integer.valueOf(appYear)) {
                        // 需要更新app
                        ToastUtil.showToast(this, R.string.error_need_update_app);
                        return;
                    }
                }
                // 临床路径的创建时间
                pathwayUpdateTime = DateUtil.parse(createDate, "yyyy-MM-dd hh:mm:ss").getTime();
            }
            // 激活码过期时间
            Date mExpiredDate = DateUtil.parse(MyApplication.userActivation.getExpireDate(), "yyyy-MM-dd hh:mm:ss");

            // A null expiry date skips this check; a pathway created later than the code's expiry
            // opens the upgrade dialog instead of downloading.
            if (mExpiredDate != null && pathwayUpdateTime > mExpiredDate.getTime()) {
                FragmentUtil.showDialog(SimpleClinicInfo.this, UpgradeCodeDialog.newInstance(), "UpgradeCodeDialog");
            } else {
                // Connectivity is checked only after all eligibility checks pass, so those dialogs
                // appear even when offline.
                if (!NetworkUtil.isConnected(this)) {
                    ToastUtil.showToast(this, R.string.download_net_needed);
                    return;
                }
                // The download event is logged only when a request is actually about to be sent.
                AnalyticsUtil.trackPageEvent(this, analyticsPage, "download_clinical_detail", String.valueOf(pathwayId), title);
                fetchClinicDetail();
            }
        }
    }

    private void fetchClinicDetail() {
        ApiService api = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);

        // Starts from the shared request parameters and adds the pathway id and the activation
        // code type.
        Map<String, String> params = RequestParams.getCommonParams();
        if (MyApplication.userActivation.isActivated()) {
            params.put("activeCode", MyApplication.userActivation.getActiveCode());
        }
        params.put("pathwayId", String.valueOf(pathwayId));
        params.put("type", String.valueOf(MyApplication.userActivation.getCodeType()));
        params.put("activeCode", MyApplication.userActivation.getActiveCode());

        // Retrofit on Android delivers these callbacks on the main thread, so file writing is
        // moved off it in saveToFile.
        api.downloadPathway(params).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // A null response sends no message, so the button keeps its current state.
                if (response != null) {
                    CommonResponse body = response.body();
                    if (body != null) {
                        // The body is saved only when error is -1, message is empty and success is
                        // true. With error -1, an empty message and success false, message -3 is
                        // sent to the handler.
                        if (body.error == -1 && TextUtils.isEmpty(body.message)) {
                            if (body.success) {
                                Gson gson = new Gson();
                                // Serializes the whole response body back to JSON;
                                // isBodyDownloaded later parses this same file as a
                                // PathwayInfoResponse.
                                String json = gson.toJson(body);
                                saveToFile(json, MyApplication.getPathwayFilePath(pathwayId));
                            } else {
                                handler.sendEmptyMessage(-3);
                            }
                        } else {
                            // Any error code other than -1, or any non-empty message, is turned
                            // into a user-facing message there.
                            handleErrorResponse(body);
                        }
                    } else {
                        // A response without a body, such as an HTTP error status, is reported as
                        // a server error.
                        handler.sendEmptyMessage(-3);
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // A failed request removes any file already saved for this pathway before
                // reporting a server error.
                Message msg = new Message();
                File file = new File(MyApplication.getPathwayFilePath(pathwayId));
                msg.what = -3;
                if (file.exists()) {
                    file.delete();
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Codes 7 and 1 post -5, which clears the session and opens sign-in. Every other code posts -2
     * with text: 14 uses the year-code string filled with YearCodeUtil.getYear(), 15 uses the
     * activation string, and the rest use ErrorMessageUtil. When that text is empty the server
     * message is used, so an unmapped code with message "x" shows "x".
     */
    private void handleErrorResponse(CommonResponse body) {
        int errorCode = body.error;
        if (errorCode == 7 || errorCode == 1) {
            Message msg = new Message();
            msg.what = -5;
            handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = -2;
            String errorMsg = ErrorMessageUtil.getMessage(errorCode);
            if (errorCode == 14) {
                errorMsg = getString(R.string.error_need_update_year_code, YearCodeUtil.getYear());
            } else if (errorCode == 15) {
                errorMsg = getString(R.string.download_error_active);
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                msg.obj = errorMsg;
            } else {
                msg.obj = body.message;
            }

            handler.sendMessage(msg);
        }
    }

    private void saveToFile(final String json, final String path) {
        // Writes the file on a fresh thread and reports back only through the handler, because
        // this code must not touch views.
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                PrintWriter writer = null;
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    writer = new PrintWriter(path);
                    writer.println(json);
                    writer.close();

                    // The downloaded flag is set only after the file is fully written, so a failed
                    // write leaves the pathway marked as not downloaded.
                    MyApplication.getInstance().getDbHelper().setPathwayDownloaded(pathwayId, true);

                    // Message 2 is posted before message 1, and the handler processes them in
                    // order, so the button is refreshed before the detail screen opens.
                    Message message1 = new Message();
                    message1.what = 2;
                    handler.sendMessage(message1);
                    // download success
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    // On a write failure the partial file is removed and a generic failure text is
                    // posted as -2.
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                        Message errorMessage = new Message();
                        errorMessage.what = -2;
                        errorMessage.obj = getString(R.string.download_guide_fail);
                        handler.sendMessage(errorMessage);
                    } finally {
                        if (writer != null) {
                            writer.close();
                        }
                    }
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
        }.start();
    }

    /**
     * The read state needs both the stored downloaded flag and a saved file whose category 2 entry
     * has a non-empty body; otherwise the download label and blue background are shown.
     */
    private void updateButtonState() {
        MyApplication application = MyApplication.getInstance();
        if (application.isPathwayDownloaded(pathwayId) && isBodyDownloaded(pathwayId, 2L)) {
            guideButton.setText(getString(R.string.read_clinic));
            guideButton.setBackgroundResource(R.drawable.btn_red);
        } else {
            guideButton.setText(getString(R.string.download_clinic));
            guideButton.setBackgroundResource(R.drawable.btn_blue);
        }
    }

    /**
     * Reads and parses the saved pathway file and returns whether the first entry with the given
     * category has a non-empty body. For a failed response, empty data or no matching category,
     * the file is deleted and false is returned. An entry that matches but has an empty body
     * returns false and keeps the file, and an IOException also yields false.
     */
    private boolean isBodyDownloaded(long pathwayId, long category) {
        try {
            String jsonFilePath = MyApplication.getPathwayFilePath(pathwayId);
            String jsonString = FileUtil.readFile(jsonFilePath);

            PathwayInfoResponse body = JsonUtils.fromJson(jsonString, PathwayInfoResponse.class);
            if (body.success && body.data != null && !body.data.isEmpty()) {
                for (PathwayInfoBean info: body.data) {
                    if (info.category == category) {
                        return !TextUtils.isEmpty(info.body);
                    }
                }
            }
            File file = new File(jsonFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (IOException ignored) {

        }
        return false;
    }

    private void openDetail() {
        AnalyticsUtil.trackPageEvent(this, analyticsPage, "read_clinical_detail", String.valueOf(pathwayId), title);
        // Passes the title shown from the database bean, not the intent's title extra, to the
        // detail screen.
        Intent intent = new Intent(this, ClinicDetailActivity.class);
        intent.putExtra("id", pathwayId);
        intent.putExtra("title", titleView.getText());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Page tracking starts and a show event is logged on every resume; onStop ends the page.
        super.onResume();
        AnalyticsUtil.onPageStart(this, analyticsPage);
        AnalyticsUtil.trackEvent(this, "show_pathway-simple", "", String.valueOf(pathwayId), "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(SimpleClinicInfo.this, analyticsPage);
    }

    /**
     * Message codes: 1 is saved successfully and the detail opens, 2 refreshes the button, -2
     * shows the text in obj, -3 shows a server error, and -5 signs the user out.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SimpleClinicInfo> activity;

        MessageHandler(SimpleClinicInfo activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            final SimpleClinicInfo clinicInfo = activity.get();
            if (clinicInfo == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    ToastUtil.showToast(clinicInfo, R.string.download_pathway_success);
                    clinicInfo.openDetail();
                    break;
                case 2:
                    clinicInfo.updateButtonState();
                    break;
                case -2:
                    // obj carries the error text for -2; an empty text falls back to the generic
                    // download failure string.
                    String errorMsg = msg.obj.toString();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showToastMessage(clinicInfo, errorMsg);
                    } else {
                        ToastUtil.showToast(clinicInfo, R.string.download_guide_fail);
                    }
                    clinicInfo.updateButtonState();
                    break;
                case -3:
                    ToastUtil.showToast(clinicInfo, R.string.server_error_try_later);
                    clinicInfo.updateButtonState();
                    break;
                case -5:
                    ToastUtil.showToast(clinicInfo, R.string.error_7);
                    // The stored session is cleared before the sign-in screen starts, and request
                    // code 1024 identifies that launch when its result returns.
                    cn.sylatec.sso.v2.UserSession.getInstance(clinicInfo).clear();
                    Intent ssoIntent = new Intent(clinicInfo, SSOActivity.class);
                    clinicInfo.startActivityForResult(ssoIntent, 1024);
                    break;
                default:
                    break;
            }
        }
    }
}
