/*
 * Shows a guide's summary page and lets the user download the guide for offline reading. onCreate
 * reads the guide id from the intent and starts an asynchronous info request. The reply fills the
 * views and stores modifyDate, and the button is painted from the local downloaded state. A click
 * runs activation, local-availability and date checks before downloadGuide asks the server for the
 * content; a successful reply is serialized back to JSON and written to the guide's file on a
 * worker thread. Network callbacks and the writer thread report through GuideHandler messages,
 * which show toasts, refresh the button, or open the detail page or the SSO login on the main
 * thread.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.dialog.ActiveCodeDialog;
import cn.sylatec.medicinehelper.dialog.UpgradeCodeDialog;
import cn.sylatec.medicinehelper.model.CommonStrResponse;
import cn.sylatec.medicinehelper.model.GuideItem;
import cn.sylatec.medicinehelper.provider.record.DownloadRecord;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.util.DateUtil;
import cn.sylatec.medicinehelper.util.YearCodeUtil;
import cn.sylatec.medicinehelper.util.ErrorMessageUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;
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

public class SimpleGuideInfo extends BaseActivity2 {
    /**
     * Message codes for GuideHandler: positive values report progress, and negative values choose
     * which error toast or recovery step runs.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_WRITE_STM_SUCCESS = 2;
    private static final int MSG_SERVER_ERROR_TRY_LATER = -1;
    private static final int MSG_ERROR_RESPONSE = -2;
    private static final int MSG_ERROR_NETWORK = -3;
    private static final int MSG_ERROR_NO_SSO = -5;
    private TextView titleView;
    private TextView summaryView;
    private TextView magazineView;
    private TextView fileSizeView;
    private TextView downloadButton;

    /**
     * Guide id from the "id" extra, -1 when that extra is absent; it is used unchanged in every
     * request, file path, record and analytics event.
     */
    private long guideId;

    /**
     * Created while the activity is being constructed on the main thread, so messages sent from
     * Retrofit callbacks or the file-writing thread are handled there, where views may be touched.
     */
    private GuideHandler handler = new GuideHandler(this);
    /**
     * Set by bindGuideItem from the info reply. It stays null until that reply arrives, and the
     * click handler then treats the guide as modified at the current time.
     */
    String modifyDate;
    private String pageName;

    /**
     * Holds the activity only through a weak reference so queued messages do not keep it alive; a
     * message that arrives after the activity has been collected is dropped.
     */
    private static class GuideHandler extends Handler {
        private final WeakReference<SimpleGuideInfo> infoRef;

        GuideHandler(SimpleGuideInfo info) {
            infoRef = new WeakReference<>(info);
        }

        @Override
        public void handleMessage(Message msg) {
            SimpleGuideInfo info = infoRef.get();
            if (info != null) {
                switch (msg.what) {
                    // A toast appears only when the payload is a String; an empty string falls
                    // back to the fixed limit text.
                    case MSG_SERVER_ERROR_TRY_LATER:
                        if (msg.obj instanceof String) {
                            String msgStr = (String) msg.obj;
                            if (!TextUtils.isEmpty(msgStr)) {
                                ToastUtil.showText(info, msgStr);
                            } else {
                                ToastUtil.showText(info, "查询次数超过每日限额");
                            }
                        }
                        break;
                    // Used both for server error codes and for a failed file write. The write
                    // failure sends an empty string, so it gets the generic download-failure text.
                    case MSG_ERROR_RESPONSE:
                        String errorMsg = msg.obj.toString();
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.showText(info, errorMsg);
                        } else {
                            ToastUtil.show(info, R.string.download_guide_fail);
                        }
                        info.refreshDownloadButton();
                        break;
                    // Sent only after the file is written and the database flag is set, so the
                    // detail page opens on the downloaded copy.
                    case MSG_SUCCESS:
                        ToastUtil.show(info, R.string.download_guide_success);
                        info.openGuideDetail();
                        break;
                    case MSG_WRITE_STM_SUCCESS:
                        info.refreshDownloadButton();
                        break;
                    case MSG_ERROR_NETWORK:
                        ToastUtil.show(info, R.string.server_error_try_later);
                        info.refreshDownloadButton();
                        break;
                    // The stored session is cleared before the login page opens, so the user must
                    // sign in again; request code 1024 identifies the login result.
                    case MSG_ERROR_NO_SSO:
                        ToastUtil.show(info, R.string.error_7);
                        Intent ssoPageIntent = new Intent(info, SSOActivity.class);
                        UserSession.getInstance(info).clear();
                        info.startActivityForResult(ssoPageIntent, 1024);
                        break;
                }
            }
        }
    }

    public static Intent createIntent(Context context, long guideId) {
        Intent intent = new Intent(context, SimpleGuideInfo.class);
        intent.putExtra("id", guideId);
        return intent;
    }

    public static Intent createIntentWithTitle(Context context, long guideId, String guideTitle) {
        Intent intent = new Intent(context, SimpleGuideInfo.class);
        intent.putExtra("id", guideId);
        intent.putExtra("title", guideTitle);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_info);
        pageName = "guide_abstract";
        activity = this;
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation click just finishes this page, returning to whatever launched it.
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        helper.setTitle(0, getString(R.string.guide_info_title));
        setupToolbar(mToolbar, helper);

        titleView = (TextView) findViewById(R.id.guide_info_title);
        summaryView = (TextView) findViewById(R.id.guide_info_summary);
        // Lets a long summary scroll inside its TextView.
        summaryView.setMovementMethod(ScrollingMovementMethod.getInstance());
        magazineView = (TextView) findViewById(R.id.guide_info_magazine);
        fileSizeView = (TextView) findViewById(R.id.tv_guide_file_size);
        downloadButton = (TextView) findViewById(R.id.tv_guide_btn);

        downloadButton.setOnClickListener(this.downloadClickListener);

        guideId = getIntent().getLongExtra("id", -1);

        // The request is asynchronous. The button is first painted from the local downloaded flag
        // below and repainted by bindGuideItem when the reply arrives.
        loadGuideInfo();

        refreshDownloadButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadGuideInfo() {
        ApiService mApiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        Call<GuideItem> call = mApiService.getGuideInfo(RequestParams.getCommonParams(), String.valueOf(guideId));
        call.enqueue(new Callback<GuideItem>() {
            @Override
            public void onResponse(Call<GuideItem> call, Response<GuideItem> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    GuideItem result = response.body();
                    if (result != null) {
                        // Success needs both error == -1 and an empty message. Any other
                        // combination is treated as a server refusal, and the server's message is
                        // forwarded for a toast.
                        if (result.error == -1 && TextUtils.isEmpty(result.message)) {
                            bindGuideItem(result);
                            // A DownloadRecord with this id and type 4 is inserted through the
                            // content resolver only when a title came back.
                            if (!TextUtils.isEmpty(result.title)) {
                                DownloadRecord record = new DownloadRecord();
                                record.setId(guideId);
                                record.setTitle(result.title);
                                record.setType(4);
                                record.insert(getContentResolver());
                            }
                        } else {
                            String msg = result.message;
                            Message message = new Message();
                            message.what = MSG_SERVER_ERROR_TRY_LATER;
                            message.obj = msg;
                            handler.sendMessage(message);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GuideItem> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.showRequestFailed(SimpleGuideInfo.this);
            }
        });
    }

    private void openGuideDetail() {
        // Both the analytics event and the detail page take the title as currently displayed in
        // titleView.
        AnalyticsUtil.onPageEvent(this, pageName, "read_guide_detail", String.valueOf(guideId), titleView.getText().toString());
        Intent intent = GuideDetailActivity.intentFor(activity, guideId, titleView.getText()
                .toString());
        startActivity(intent);
    }

    private void downloadGuide() {
        ApiService mApiService = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
        // The activation code is added to the common parameters only when it is activated;
        // otherwise the request goes without it.
        Map<String, String> params = RequestParams.getCommonParams();
        params.put("guideId", String.valueOf(guideId));
        if (MyApplication.activeCode.isActivated()) {
            params.put("activeCode", MyApplication.activeCode.getCode());
        }
        Call<CommonStrResponse> call3 = mApiService.downloadGuide(params);
        call3.enqueue(new Callback<CommonStrResponse>() {

            @Override
            public void onResponse(Call<CommonStrResponse> call, Response<CommonStrResponse> response) {
                if (response != null) {
                    CommonStrResponse result = response.body();
                    if (result != null) {
                        // Saving happens only when error is -1, message is empty and success is
                        // true. The whole response object, re-encoded with Gson, becomes the file
                        // content.
                        if (result.error == -1 && TextUtils.isEmpty(result.message)) {
                            if (result.success) {
                                Gson gson = new Gson();
                                String jsonString = gson.toJson(result);
                                saveGuideFile(jsonString, MyApplication.getGuideFilePath(guideId));
                            }
                        } else {
                            handleErrorResponse(result);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonStrResponse> call, Throwable t) {
                Message message = new Message();
                // On a transport failure, any file already at the guide path is deleted before the
                // network-error message is sent.
                File stmFile = new File(MyApplication.getGuideFilePath(guideId));
                message.what = MSG_ERROR_NETWORK;
                if (stmFile.exists()) {
                    stmFile.delete();
                }
                handler.sendMessage(message);
            }
        });
    }

    private void handleErrorResponse(CommonStrResponse result) {
        // Error codes 1 and 7 both lead to the SSO message, which clears the session and opens the
        // login page.
        switch (result.error) {
            case 1:
            case 7:
                Message message = new Message();
                message.what = MSG_ERROR_NO_SSO;
                handler.sendMessage(message);
                break;
            default:
                Message message2 = new Message();
                message2.what = MSG_ERROR_RESPONSE;
                // The text comes from ErrorMessageUtil for the code. Code 14 is replaced by a
                // year-code update text built with YearCodeUtil.getYear(), and 15 by the
                // activation text. If the chosen text is empty, the server's own message is used;
                // for example error 15 always shows download_error_active whatever result.message
                // holds.
                String tempMsg = ErrorMessageUtil.getMessage(result.error);
                if (result.error == 14) {
                    tempMsg = getString(R.string.error_need_update_year_code, YearCodeUtil.getYear());
                } else if (result.error == 15) {
                    tempMsg = getString(R.string.download_error_active);
                }
                if (!TextUtils.isEmpty(tempMsg)) {
                    message2.obj = tempMsg;
                } else {
                    message2.obj = result.message;
                }
                handler.sendMessage(message2);
                break;
        }
    }

    /**
     * The content is written on a new thread so disk I/O stays off the main thread, and every
     * outcome is reported back through the handler.
     */
    private void saveGuideFile(final String newGuideFileStr, final String path) {
        final File stmFile = new File(path);
        new Thread() {
            @Override
            public void run() {
                PrintWriter in = null;
                try {
                    // Creates the file when it is missing. PrintWriter then truncates it and
                    // writes the JSON followed by a line separator.
                    if (!stmFile.exists()) {
                        stmFile.createNewFile();
                    }
                    in = new PrintWriter(path);
                    in.println(newGuideFileStr);
                    in.close();

                    // Success sends two messages: first one to repaint the button, then, after the
                    // database marks the guide as downloaded, one that opens the detail page.
                    Message message = new Message();
                    message.what = MSG_WRITE_STM_SUCCESS;
                    handler.sendMessage(message);

                    MyApplication.getInstance().getDatabase().setGuideDownloaded(guideId, true);

                    Message message2 = new Message();
                    message2.what = MSG_SUCCESS;
                    handler.sendMessage(message2);
                } catch (IOException e) {
                    if (stmFile.exists()) {
                        stmFile.delete();
                    }
                    Message message = new Message();
                    message.what = MSG_ERROR_RESPONSE;
                    message.obj = "";
                    handler.sendMessage(message);
                } finally {
                    // Closes the writer if the exception came after it was opened; closing a
                    // PrintWriter that is already closed has no effect.
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Checks run in this order: activation, then whether the guide is already usable locally, then
     * the app-version and code-expiry date limits, then connectivity. A download starts only when
     * all of them pass.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!MyApplication.activeCode.isActivated()) {
                showActivePrompt();
            } else {
                // When this returns true, the guide opens directly with no network call.
                if (MyApplication.getInstance().isGuideAvailable(guideId, 1)) {
                    openGuideDetail();
                } else {
                    String currentAppVersion = MyApplication.appVersion;
                    long dateModify;
                    // With no known modifyDate, the current time stands in for it and is compared
                    // against the activation code's expiry below.
                    if (TextUtils.isEmpty(modifyDate)) {
                        dateModify = System.currentTimeMillis();
                    } else {
                        // a guide from a later year than the app's version needs an app update
                        if (modifyDate.length() > 4 && !TextUtils.isEmpty(currentAppVersion) && currentAppVersion.length() > 4) {
                            // Compares the first four characters of each string as integers. For
                            // example, modifyDate "2021-03-01 ..." with an appVersion starting
                            // "2020" gives 2021 > 2020, so the update toast shows and nothing is
                            // downloaded.
                            String modifify = modifyDate.substring(0, 4);
                            String codeModify = currentAppVersion.substring(0, 4);
                            if (Integer.valueOf(modifify) > Integer.valueOf(codeModify)) {
                                ToastUtil.show(SimpleGuideInfo.this, R.string.error_need_update_app);
                                return;
                            }
                        }
                        dateModify = DateUtil.parse(modifyDate, "yyyy-MM-dd hh:mm:ss").getTime();
                    }
                    // The guide's date must not be later than the activation code's expiry. For
                    // example, a guide modified in 2021 with a code that expires at the end of
                    // 2020 opens the upgrade dialog. When the expiry cannot be parsed and comes
                    // back null, this check is skipped.
                    Date yearCodeDate = DateUtil.parse(MyApplication.activeCode.getExpireDate(), "yyyy-MM-dd hh:mm:ss");
                    if (yearCodeDate != null && dateModify > yearCodeDate.getTime()) {
                        FragmentUtil.showDialog(SimpleGuideInfo.this, UpgradeCodeDialog.newInstance(), "UpgradeCodeDialog");
                    } else {
                        if (NetworkUtil.isConnected(SimpleGuideInfo.this)) {
                            AnalyticsUtil.onPageEvent(SimpleGuideInfo.this, pageName, "click_download_guide", String.valueOf(guideId), titleView.getText()
                                    .toString());
                            downloadGuide();
                        } else {
                            ToastUtil.show(SimpleGuideInfo.this, R.string.download_net_needed);
                        }
                    }
                }
            }
        }
    };

    private void showActivePrompt() {
        FragmentUtil.showDialog(this, ActiveCodeDialog.newInstance(), "NeedActive");
    }

    /**
     * The summary is rendered as HTML. The size is divided by 1024 and printed with one decimal
     * followed by K, so 2560 gives "2.5K".
     */
    private void bindGuideItem(GuideItem guide) {
        if (guide != null) {
            titleView.setText(guide.title);
            if (!TextUtils.isEmpty(guide.summary)) {
                summaryView.setText(Html.fromHtml(guide.summary));
            }
            magazineView.setText(String.format("%s %s", guide.magazine, guide.year));
            double size = guide.size;
            fileSizeView.setText("文档大小：" + String.format("%.1fK", (size / 1024)));
            // Keeps the modify date for the click checks; the button is repainted as well.
            modifyDate = guide.modifyDate;
            refreshDownloadButton();
        }
    }

    /**
     * Reads the downloaded flag from MyApplication on every call: the read label on red when
     * downloaded, the download label on blue otherwise.
     */
    private void refreshDownloadButton() {
        boolean mIsDownloaded = MyApplication.getInstance().isGuideDownloaded(guideId);
        if (mIsDownloaded) {
            downloadButton.setText(getString(R.string.read_guide));
            downloadButton.setBackgroundResource(R.drawable.btn_red);
        } else {
            downloadButton.setText(getString(R.string.download_guide));
            downloadButton.setBackgroundResource(R.drawable.btn_blue);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onStop, both under "guide_abstract".
        AnalyticsUtil.onPageStart(this, pageName);
        AnalyticsUtil.onEvent(this, "show_guide-simple", "", String.valueOf(guideId), "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }
}
