/*
 * Shows a clinical pathway's summary and lets the user download its full content to a local file,
 * then open it. onCreate parses the id passed by newIntent, saves a browse record and requests the
 * summary, which fills the text views and sets modifyDate. The guide button first checks the
 * account's active state and expiry, then either opens the stored file or downloads the content,
 * which saveContent writes on a separate thread. Download and save outcomes are reported through
 * MessageHandler, whose handler methods run on the activity only while it is still reachable. The
 * button's label depends on comparing the file's modification time with modifyDate.
 */
package cn.sylatec.medicinehelper.biz.pathway;

import android.content.Context;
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
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.api.ApiService;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.dialog.DialogMessages;
import cn.sylatec.medicinehelper.model.CommonResults;
import cn.sylatec.medicinehelper.model.CommonRstItem;
import cn.sylatec.medicinehelper.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.provider.record.BrowseRecord;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DateUtil2;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.UserSession;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import rx.Subscriber;

public class SimpleClinicActivity extends BaseActivity2 {

    /**
     * The id travels as a string and onCreate parses it with Long.parseLong, so it must be numeric
     * text; anything else makes onCreate throw.
     */
    public static Intent newIntent(Context context, String id, String title) {
        Intent intent = new Intent(context, SimpleClinicActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    private TextView titleView;
    private TextView yearView;
    private TextView firstDiagnosisView;
    private TextView contentView;
    private TextView guideButton;
    /**
     * Identifies the pathway for the summary request, the local file path and the browse record.
     */
    private long pathwayId;
    private String title;
    /**
     * Null until the summary arrives; while null, isDownloaded treats any existing file as
     * current.
     */
    private String modifyDate;
    /**
     * The handler holds the activity only weakly, so messages that arrive after it has been
     * collected are dropped.
     */
    private MessageHandler handler = new MessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_info);
        pageName = "clinical_abstract";

        Bundle extra = getIntent().getExtras();
        pathwayId = Long.parseLong(extra.getString("id"));
        title = extra.getString("title");

        initToolbar();
        // Every opening of this screen saves a browse record with the pathway id and title, using
        // an empty name when the title is missing.
        BrowseRecord record = new BrowseRecord();
        record.setType(5);
        record.setId(pathwayId);
        record.setName(TextUtils.isEmpty(title) ? "" : title);
        record.save(getContentResolver());
        titleView = (TextView) findViewById(R.id.pathway_info_titleView);
        yearView = (TextView) findViewById(R.id.pathway_info_yearView);
        firstDiagnosisView = (TextView) findViewById(R.id.pathway_info_firstDiagnosisView);
        contentView = (TextView) findViewById(R.id.pathway_info_contentView);
        guideButton = (TextView) findViewById(R.id.tv_guide_btn);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGuideClick();
            }
        });
        DataService.getInstance().getPathwayDetail(pathwayId, new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed summary request shows the server error toast and refreshes the button
                // through the handler.
                handler.sendEmptyMessage(MessageHandler.DOWNLOAD_FAIL);
            }

            @Override
            public void onNext(Object o) {
                PathwayDetailBean item = (PathwayDetailBean) o;
                handleDetail(item);
            }

            public void handleDetail(final PathwayDetailBean item) {
                if (null != item) {
                    modifyDate = item.modifyDate;
                    // The button is refreshed again once modifyDate is known, since a newer server
                    // date can turn an existing file into a stale one.
                    updateGuideButton();
                    titleView.setText(item.title);
                    yearView.setText(String.format("年份：%s", item.year));
                    firstDiagnosisView.setText(String.format("第一诊断：\n%s(%s)", item.firstDiagnosis, item.firstDiagnosisCode));
                    // The operation line is filled only when a name exists; otherwise the content
                    // view keeps its layout text.
                    if (!TextUtils.isEmpty(item.operationName)) {
                        contentView.setText(String.format("手术名称：\n%s (%s)", item.operationName, item.operationNameCode));
                    }
                }
            }
        });
        // Sets an initial button state before the summary returns, based only on whether the file
        // exists.
        updateGuideButton();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBack() {
                SimpleClinicActivity.this.finish();
            }
        };
        toolbarHelper.setText(0, getString(R.string.pathway_info_title));
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void handleGuideClick() {
        // Only an active state of 1 lets the user read or download; any other value shows the
        // activation dialog.
        if(MyApplication.accountStore.getActiveState(MyApplication.accountId)!=1){
            FragmentUtil.showDialog(this, DialogMessages.newInstance(), "NeedActive");
        }else{
            Date endDate = DateUtil2.parse(MyApplication.accountStore.getExpireDate(MyApplication.accountId),"yyyy-MM-dd hh:mm:ss");

            // When the expiry date cannot be parsed the account is treated as not expired; only a
            // parsed date earlier than now blocks access.
            if(endDate!=null){
                long endTime = endDate.getTime();
                if(System.currentTimeMillis()>endTime){
                    FragmentUtil.showDialog(this, DialogMessages.newInstance(), "NeedActive");
                    return;
                }
            }

            // This path checks MyApplication.isPathwayDownloaded, not the file-date comparison
            // that sets the button label.
            if (MyApplication.isPathwayDownloaded(pathwayId)) {
                openDetail();
            } else {
                // A connection is required only for downloading; already stored content opens
                // offline.
                if (!NetworkUtil.isConnected(context)) {
                    ToastUtil.show(context, R.string.download_net_needed);
                    return;
                }
                Analytics.logDetailEvent(context, pageName, "download_clinical_detail", String.valueOf(pathwayId), title);
                downloadDetail();
            }
        }
    }

    private void downloadDetail() {
        // The shared request parameters are extended with the pathway id and a category value for
        // the download call.
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("pathwayId", String.valueOf(pathwayId));
        params.put("category","3");
        ApiService.getInstance().downloadPathway(new Subscriber() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Message msg = new Message();
                // Any file at the pathway path is deleted on failure, so afterwards the button
                // shows the download label again.
                File file = new File(MyApplication.getPathwayPath(pathwayId));
                msg.what = MessageHandler.DOWNLOAD_FAIL;
                if (file.exists()) file.delete();
                handler.sendMessage(msg);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onNext(Object o) {
                CommonResults<CommonRstItem> results = (CommonResults<CommonRstItem>) o;
                handleResults(results);
            }

            public void handleResults(final CommonResults<CommonRstItem> results) {
                if (null != results) {
                    // Token expiry is checked before validity, so an expired session leads to
                    // re-login instead of an error toast.
                    if (results.tokenExpire()) {
                        Message msg = new Message();
                        msg.what = MessageHandler.TOKEN_EXPIRE;
                        handler.sendMessage(msg);
                    } else if (results.resultsValid()) {
                        CommonResults<CommonRstItem>.Results<CommonRstItem> o = results.results;
                        // Valid results are serialized back to JSON with Gson and written to the
                        // pathway's file path.
                        String rst = new Gson().toJson(o);
                        saveContent(rst, MyApplication.getPathwayPath(pathwayId));
                    } else if (results.errorCode != 0 && !TextUtils.isEmpty(results.message)) {
                        Message msg = new Message();
                        msg.what = MessageHandler.FAIL_WITH_MSG;
                        msg.obj = results.message;
                        handler.sendMessage(msg);
                    } else {
                        ToastUtil.show(context, "暂无该临床路径数据");
                    }
                }
            }
        }, params);
    }

    /**
     * Runs the write on a new thread and reports back through handler messages.
     */
    private void saveContent(final String content, final String filePath) {
        Thread saveFile = new Thread() {
            @Override
            public void run() {
                PrintWriter pw = null;
                File file = null;
                try {
                    file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // PrintWriter does not throw on write errors, so after closing, checkError is
                    // the only sign the content was not fully written; opening the file can still
                    // throw, which lands in the catch.
                    pw = new PrintWriter(filePath);
                    pw.println(content);
                    pw.close();
                    if (pw.checkError()) {
                        throw new IOException("write failed");
                    }
                    // On success the button is refreshed first, then the pathway is marked cached,
                    // and last DOWNLOAD_SUCCESS opens the detail screen.
                    Message msg = new Message();
                    msg.what = MessageHandler.UPDATE_GUIDE;
                    handler.sendMessage(msg);
                    DataService.getInstance().setPathwayCached(pathwayId, true);
                    msg = new Message();
                    msg.what = MessageHandler.DOWNLOAD_SUCCESS;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // A failed write deletes the partial file so isDownloaded and openDetail do
                    // not pick it up.
                    try {
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    } finally {
                        if (pw != null) {
                            pw.close();
                        }
                    }
                    Message msg = new Message();
                    msg.what = MessageHandler.DOWNLOAD_FAIL;
                    handler.sendMessage(msg);
                } finally {
                    // Closing again is harmless because PrintWriter.close has no effect on an
                    // already closed writer.
                    if (pw != null) {
                        pw.close();
                    }
                }
            }
        };
        saveFile.start();
    }

    /**
     * Shows the read label on a red background when the stored file is current, otherwise the
     * download label on a blue one.
     */
    private void updateGuideButton() {
        if (isDownloaded(pathwayId, modifyDate)) {
            guideButton.setText(getString(R.string.read_clinic));
            guideButton.setBackgroundResource(R.drawable.btn_red);
        } else {
            guideButton.setText(getString(R.string.download_clinic));
            guideButton.setBackgroundResource(R.drawable.btn_blue);
        }
    }

    /**
     * A file last modified at time T counts as downloaded when modifyDate is no later than T: with
     * file time 2000 ms and modifyDate at 1000 ms it is current, at 3000 ms it is stale.
     */
    private boolean isDownloaded(long pathwayId, String modifyDate) {
        boolean isDownloaded = false;
        String path = MyApplication.getPathwayPath(pathwayId);
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            long lastModifyTime = file.lastModified();
            long modifyDateTime = 0;
            // The pattern uses HH (24-hour clock) and the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // A missing or unparseable modifyDate leaves the time at 0, so any existing file
            // counts as downloaded.
            if (!TextUtils.isEmpty(modifyDate)) {
                try {
                    Date date = format.parse(modifyDate);
                    modifyDateTime = date.getTime();
                } catch (ParseException e) {
                }
            }
            if (modifyDateTime <= lastModifyTime) {
                isDownloaded = true;
            }
        }
        return isDownloaded;
    }

    /**
     * Carries results from the network callbacks and the save thread to the activity; negative
     * codes are failures.
     */
    private static class MessageHandler extends Handler {
        private static final int DOWNLOAD_SUCCESS = 1;
        private static final int UPDATE_GUIDE = 2;
        private static final int DOWNLOAD_FAIL = -3;
        private static final int FAIL_WITH_MSG = -2;
        private static final int TOKEN_EXPIRE = -5;

        private final WeakReference<SimpleClinicActivity> activityRef;

        MessageHandler(SimpleClinicActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, every message is ignored.
            final SimpleClinicActivity activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case DOWNLOAD_SUCCESS:
                        ToastUtil.show(activity, R.string.download_pathway_success);
                        activity.openDetail();
                        break;
                    case UPDATE_GUIDE:
                        activity.updateGuideButton();
                        break;
                    case DOWNLOAD_FAIL:
                        ToastUtil.show(activity, R.string.server_error_try_later);
                        activity.updateGuideButton();
                        break;
                    // An expired token clears the stored session and opens the login screen.
                    case TOKEN_EXPIRE:
                        ToastUtil.show(activity, R.string.error_7);
                        UserSession sm = UserSession.getInstance(activity);
                        sm.clear();
                        SSOLoginActivity.start(activity);
                        break;
                    case FAIL_WITH_MSG:
                        // The message text is set by handleResults; an empty text falls back to
                        // the generic download failure string.
                        String error = msg.obj.toString();
                        if (!TextUtils.isEmpty(error)) {
                            ToastUtil.show(activity, error);
                        } else {
                            ToastUtil.show(activity, R.string.download_guide_fail);
                        }
                        activity.updateGuideButton();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void openDetail() {
        String path = MyApplication.getPathwayPath(pathwayId);
        File detailFile = new File(path);
        // Stops with a prompt to download again when the file is gone; the read event is logged
        // only when the file exists.
        if (!detailFile.exists()) {
            ToastUtil.show(context, "未找到下载文件，请重新下载");
            return;
        } else {
            Analytics.logDetailEvent(context, pageName, "read_clinical_detail", String.valueOf(pathwayId), title);
        }
        Intent intent = new Intent(SimpleClinicActivity.this, ClinicDetailActivity.class);
        // The id is passed as a long here, and the title comes from the title view, which holds
        // the layout text until the summary arrives.
        intent.putExtra("id", pathwayId);
        intent.putExtra("title", titleView.getText());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only on first display.
        Analytics.logEvent(this, "show_pathway-simple", "", String.valueOf(pathwayId), "");
    }
}
