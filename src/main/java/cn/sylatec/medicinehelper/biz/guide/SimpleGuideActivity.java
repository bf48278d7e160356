/*
 * Shows one guide's summary page, reading the guide id from the intent extra "id" and starting two
 * independent requests: one fills the title, summary and magazine line, and the other fills up to
 * two related entries in each of four sections. The summary can be toggled between four lines and
 * a full view, and tapping a related entry opens this same page for that entry's id. The download
 * button checks activation status and expiry, then either opens a saved file or fetches the full
 * text and writes it as JSON on a background thread. Results from that thread and from failed
 * queries come back as messages to ActivityHandler, which updates the toast, the button and the
 * navigation. All of this shares guideId, summaryText and the view fields bound once in onCreate.
 */
package cn.sylatec.medicinehelper.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.api.ApiService;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.dialog.DialogMessages;
import cn.sylatec.medicinehelper.model.CommonResults;
import cn.sylatec.medicinehelper.model.CommonRstItem;
import cn.sylatec.medicinehelper.model.GuideExpandRsp;
import cn.sylatec.medicinehelper.model.GuideItem;
import cn.sylatec.medicinehelper.provider.browse.BrowseRecord;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DateUtil2;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.NetworkUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import rx.Subscriber;

/**
 * Description:指南摘要页
 */
public class SimpleGuideActivity extends BaseActivity2 implements View.OnClickListener {
    private TextView titleView;//标题
    private TextView summaryView;//摘要
    private TextView moreButton;//展开或收起
    private TextView magazineView;//杂志
    private TextView downloadButton;//下载全文按钮

    private LinearLayout originalLayout;//原文
    private LinearLayout translationLayout;//译文
    private LinearLayout explanationLayout;//解析
    private LinearLayout historyLayout;//轶闻

    /**
     * Message codes posted to ActivityHandler; the download thread and the request callbacks send
     * them, and handleMessage dispatches on them.
     */
    private final static int MSG_UPDATE_DL_BTN = 2;
    private final static int MSG_DOWNLOAD_SUCCESS = 1;
    private final static int MSG_DOWNLOAD_FAIL = -2;
    private final static int MSG_QUERY_FAIL = -1;
    private final static int MSG_RETRY_DOWNLOAD = -3;
    private final static int MSG_TOKEN_EXPIRED = -5;
    /**
     * Raw HTML of the summary, kept so the expand/collapse toggle can re-render it from the source
     * instead of from the displayed text.
     */
    private String summaryText;
    /**
     * Id of the guide on this page, or -1 when the intent has no "id" extra; it keys every
     * request, the saved file path and the browse record.
     */
    private long guideId;
    /**
     * Built while the activity is constructed on the main thread, so messages posted from the
     * file-writing thread are handled on the main thread.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    private LinearLayout originalContainer;
    private LinearLayout translationContainer;
    private LinearLayout explanationContainer;
    private LinearLayout historyContainer;

    private TextView originalMoreView;
    private TextView translationMoreView;
    private TextView explanationMoreView;
    private TextView historyMoreView;

    /**
     * Builds the intent this page expects: the guide id goes under the extra key "id", which
     * onCreate reads back with -1 as the fallback.
     */
    public static Intent createIntent(Context context, long guideId) {
        Intent intent = new Intent(context, SimpleGuideActivity.class);
        intent.putExtra("id", guideId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_info);
        pageName = "guide_abstract";

        //ToolBar设置
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onLeftClick() {
                finish();
            }
        };
        helper.setTitle(0,getString(R.string.guide_info_title));
        super.setupToolbar(toolbar, helper);

        titleView = findViewById(R.id.guide_info_title);
        summaryView = findViewById(R.id.guide_info_summary);
        summaryView.setMovementMethod(ScrollingMovementMethod.getInstance());
        moreButton = (TextView) findViewById(R.id.tv_more);
        moreButton.setVisibility(View.GONE);
        magazineView = (TextView) findViewById(R.id.guide_info_magazine);
        downloadButton = (TextView) findViewById(R.id.tv_guide_btn);

        originalLayout = (LinearLayout) findViewById(R.id.ll_guide_original);
        translationLayout = (LinearLayout) findViewById(R.id.ll_guide_translation);
        explanationLayout = (LinearLayout) findViewById(R.id.ll_guide_explanation);
        historyLayout = (LinearLayout) findViewById(R.id.ll_guide_history);

        originalContainer = (LinearLayout) findViewById(R.id.ll_guide_ctn_1);
        translationContainer = (LinearLayout) findViewById(R.id.ll_guide_ctn_2);
        explanationContainer = (LinearLayout) findViewById(R.id.ll_guide_ctn_3);
        historyContainer = (LinearLayout) findViewById(R.id.ll_guide_ctn_4);

        originalMoreView = (TextView) findViewById(R.id.tv_more_1);
        translationMoreView = (TextView) findViewById(R.id.tv_more_2);
        explanationMoreView = (TextView) findViewById(R.id.tv_more_3);
        historyMoreView = (TextView) findViewById(R.id.tv_more_4);

        moreButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        findViewById(R.id.rl_more_original).setOnClickListener(this);
        findViewById(R.id.rl_more_translation).setOnClickListener(this);
        findViewById(R.id.rl_more_explanation).setOnClickListener(this);
        findViewById(R.id.rl_more_history).setOnClickListener(this);

        // Hides all four related sections and dividers before any data arrives, so a section
        // becomes visible only once bindSection finds items for it.
        resetSummaryView();

        guideId = getIntent().getLongExtra("id", -1);
        // Both loads run asynchronously and in no fixed order, so the summary state can be touched
        // by whichever callback finishes last.
        loadGuideInfo();
        loadExpandInfo();
    }

    /**
     * Requests the related-guide sections for this guide. The "more" parameter is sent as 0.
     */
    private void loadExpandInfo(){
        Map<String, String> params = RequestParams.create(context);
        params.put("guideId", String.valueOf(guideId));
        params.put("more",String.valueOf(0));
        ApiClient2.getInstance().getGuideExpand(new Subscriber<GuideExpandRsp>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed request hides every section. Through resetSummaryView it also sets the
                // toggle text to collapse and lets the summary grow to 100 lines.
                resetSummaryView();
            }

            @Override
            public void onNext(GuideExpandRsp expandRsp) {
                onSuccess(expandRsp);
            }

            public void onSuccess(GuideExpandRsp expandRsp){
                showExpandInfo(expandRsp);
            }
        }, params);
    }

    /**
     * Each of the four section fields is handled on its own: a present field goes through
     * bindSection, and an absent one hides its divider and section. A null response, or one with
     * all four fields null, falls back to resetSummaryView.
     */
    private void showExpandInfo(GuideExpandRsp expandRsp){
        if (expandRsp != null){
            if (expandRsp.original == null
                    && expandRsp.translation == null
                    && expandRsp.analyse == null
                    && expandRsp.history == null){
                resetSummaryView();
            } else {
                if (expandRsp.original != null){
                    bindSection(expandRsp.original.list, R.id.div_original,originalLayout, originalContainer, R.id.guide_item_1_1,R.id.guide_item_1_2,
                            originalMoreView, expandRsp.original.hasMore,0);
                } else {
                    setDivVisibility(R.id.div_original,View.GONE);
                    originalLayout.setVisibility(View.GONE);
                }
                if (expandRsp.translation != null){
                    bindSection(expandRsp.translation.list, R.id.div_translation,translationLayout, translationContainer, R.id.guide_item_2_1,R.id.guide_item_2_2,
                            translationMoreView, expandRsp.translation.hasMore,1);
                } else {
                    setDivVisibility(R.id.div_translation,View.GONE);
                    translationLayout.setVisibility(View.GONE);
                }
                if (expandRsp.analyse != null){
                    bindSection(expandRsp.analyse.list, R.id.div_explanation,explanationLayout, explanationContainer, R.id.guide_item_3_1,R.id.guide_item_3_2,
                            explanationMoreView, expandRsp.analyse.hasMore,2);
                } else {
                    setDivVisibility(R.id.div_explanation,View.GONE);
                    explanationLayout.setVisibility(View.GONE);
                }
                if (expandRsp.history != null){
                    bindSection(expandRsp.history.list, R.id.div_history,historyLayout, historyContainer, R.id.guide_item_4_1,R.id.guide_item_4_2,
                            historyMoreView, expandRsp.history.hasMore,3);
                } else {
                    setDivVisibility(R.id.div_history,View.GONE);
                    historyLayout.setVisibility(View.GONE);
                }
            }
        } else {
            resetSummaryView();
        }
    }

    /**
     * Hides all four sections with their dividers and puts the summary in its expanded form: up to
     * 100 lines, with the toggle text set to collapse.
     */
    private void resetSummaryView(){
        setDivVisibility(R.id.div_original,View.GONE);
        setDivVisibility(R.id.div_translation,View.GONE);
        setDivVisibility(R.id.div_explanation,View.GONE);
        setDivVisibility(R.id.div_history,View.GONE);
        originalLayout.setVisibility(View.GONE);
        translationLayout.setVisibility(View.GONE);
        explanationLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        moreButton.setText(getString(R.string.str_collapse));
        summaryView.setMaxLines(100);
    }

    /**
     * Looks the divider up from the activity's whole view tree, so divId must exist in the content
     * layout.
     */
    private void setDivVisibility(int divId, int visibility){
        View view = findViewById(divId);
        view.setVisibility(visibility);
    }

    /**
     * Binds at most the first two items of a section; any more are signalled only by hasMore,
     * which shows the section's "more" row. For example, three items with hasMore true bind items
     * 0 and 1, show the line under item 1 and show the more row. An empty or null list hides the
     * section and its divider.
     */
    private void bindSection(ArrayList<GuideItem> guideItems, int divId, LinearLayout sectionView, LinearLayout containerView, int item1View, int item2View, View moreView, boolean hasMore, final int type){
        if (guideItems != null && !guideItems.isEmpty()) {
            setDivVisibility(divId,View.VISIBLE);
            sectionView.setVisibility(View.VISIBLE);
            LinearLayout item1 = (LinearLayout) findViewById(item1View);
            LinearLayout item2 = (LinearLayout) findViewById(item2View);
            // Both separator lines start hidden; the one under the first item is shown again only
            // when a second item follows, so a single item has no trailing line.
            item1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
            item2.findViewById(R.id.line_div_narrow_e8).setVisibility(View.GONE);
            if (guideItems.size() > 0){
                final GuideItem guideItem = guideItems.get(0);
                bindItem(containerView,item1View,guideItem,type);
            }
            if (guideItems.size() > 1){
                item1.findViewById(R.id.line_div_narrow_e8).setVisibility(View.VISIBLE);
                final GuideItem guideItem = guideItems.get(1);
                bindItem(containerView,item2View,guideItem,type);
            }
            if (hasMore){
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }
        } else {
            setDivVisibility(divId,View.GONE);
            sectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one entry row and makes it visible. The description uses the first non-empty field in
     * this order: maker, then author, then magazine and year joined with no space. For example,
     * magazine "M" and year "2019" give "M2019". If all four are empty, the description text is
     * left untouched.
     */
    private void bindItem(LinearLayout sectionView, int itemId, final GuideItem item, final int type){
        View itemView = sectionView.findViewById(itemId);
        itemView.setVisibility(View.VISIBLE);
        TextView titleTv = (TextView) itemView.findViewById(R.id.tv_title);
        TextView descTv = (TextView) itemView.findViewById(R.id.tv_description);
        titleTv.setText(item.title);
        if (!TextUtils.isEmpty(item.maker)){
            descTv.setText(item.maker);
        } else if (!TextUtils.isEmpty(item.author)){
            descTv.setText(item.author);
        } else if (!TextUtils.isEmpty(item.magazine) || !TextUtils.isEmpty(item.year)){
            descTv.setText(String.format("%s%s", TextUtils.isEmpty(item.magazine) ? "" : item.magazine,
                    TextUtils.isEmpty(item.year) ? "" : item.year));
        }
        // Captures item and type so the tap opens the guide that this row shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, type);
            }
        });
    }

    /**
     * Maps the section index (0 original, 1 translation, 2 analysis, 3 history) to an analytics
     * event name; any other value logs an empty event name. It then opens a new summary page for
     * the tapped item's id.
     */
    private void onItemClick(GuideItem item, int type){
        String event = "";
        switch (type){
            case 0:
                event = "click_original_guide";
                break;
            case 1:
                event = "click_translate_guide";
                break;
            case 2:
                event = "click_analyse_guide";
                break;
            case 3:
                event = "click_history_guide";
                break;
            default:
                break;
        }
        Analytics.onItemEvent(context,pageName,event,String.valueOf(item.id),item.title);
        startActivity(SimpleGuideActivity.createIntent(context,item.id));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the guide's main record. An error dismisses any progress dialog and shows a generic
     * error toast.
     */
    private void loadGuideInfo() {
        Map<String, String> params = RequestParams.create(context);
        params.put("guideId", String.valueOf(guideId));
        ApiClient2.getInstance().getGuideInfo(new Subscriber<GuideItem>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.showError(context);
            }

            @Override
            public void onNext(GuideItem guideItem) {
                onSuccess(guideItem);
            }

            public void onSuccess(GuideItem guideItem) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                handleGuideInfo(guideItem);
            }
        }, params);
    }

    /**
     * The record counts as valid only when error is -1 and message is empty. Anything else posts
     * MSG_QUERY_FAIL with the server message. A null record is ignored with no feedback.
     */
    private void handleGuideInfo(GuideItem item) {
        if (item != null) {
            if (item.error == -1 && TextUtils.isEmpty(item.message)) {
                showGuideInfo(item);
                //同时记录到浏览记录
                if (!TextUtils.isEmpty(item.title)) {
                    BrowseRecord record = new BrowseRecord();
                    record.setId(guideId);
                    record.setTitle(item.title);
                    record.setType(4);
                    record.insert(getContentResolver());
                }
            } else {
                String errorMsg = item.message;
                Message message = new Message();
                message.what = MSG_QUERY_FAIL;
                message.obj = errorMsg;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Opens the reader only if the file written by saveSummaryToFile is on disk; otherwise it asks
     * the user to download again. The title is read from titleView, so this relies on
     * showGuideInfo having run.
     */
    private void openGuideDetail() {
        String filePath = MyApplication.getGuideFilePath(guideId);
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtil.show(context, "未找到下载文件，请重新下载");
        } else {
            Analytics.onItemEvent(this, pageName, "read_guide_detail", String.valueOf(guideId), titleView.getText().toString());
            startActivity(GuideDetailActivity.createIntent(context, guideId, titleView.getText().toString()));
        }
    }

    /**
     * 下载全文
     */
    private void downloadGuide() {
        Map<String, String> params = RequestParams.create(context);
        params.put("guideId", String.valueOf(guideId));
        // Outcomes: a token expiry triggers re-login, valid results are saved to a file, and a
        // non-zero error code with a message posts MSG_DOWNLOAD_FAIL. A null response, or an
        // invalid one with no message, does nothing at all.
        ApiService.getInstance().downloadGuide(new Subscriber<CommonResults<CommonRstItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Any partial file left at the guide's path is deleted, so a later hasGuideFile
                // check does not treat a failed download as complete.
                Message message = new Message();
                File file = new File(MyApplication.getGuideFilePath(guideId));
                message.what = MSG_RETRY_DOWNLOAD;
                if (file.exists()) {
                    file.delete();
                }
                handler.sendMessage(message);
            }

            @Override
            public void onNext(CommonResults<CommonRstItem> commonRstItemCommonResults) {
                onSuccess(commonRstItemCommonResults);

            }

            public void onSuccess(CommonResults<CommonRstItem> response) {
                if (response != null) {
                    if (response.tokenExpire()) {
                        Message message = new Message();
                        message.what = MSG_TOKEN_EXPIRED;
                        handler.sendMessage(message);
                    } else {
                        if (response.resultsValid()) {
                            Gson gson = new Gson();
                            // Only the first result item is kept, serialized back to JSON as the
                            // file content.
                            String s = gson.toJson((Object) response.results.items.get(0));
                            //下载全文内容
                            saveSummaryToFile(s, MyApplication.getGuideFilePath(guideId));
                        } else if (response.errorCode != 0 && !TextUtils.isEmpty(response.message)) {
                            Message message = new Message();
                            message.what = MSG_DOWNLOAD_FAIL;
                            message.obj = response.message;
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        }, params);
    }

    /**
     * 保存全文JSON文件到本地
     *
     * @param summary 全文JSON
     */
    private void saveSummaryToFile(final String summary, final String filePath) {
        // Writes on a new thread to keep file I/O off the main thread; results reach the UI only
        // through handler messages.
        Thread thread = new Thread() {
            @Override
            public void run() {
                File file = new File(filePath);
                PrintWriter pw = null;
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    pw = new PrintWriter(filePath);
                    pw.println(summary);
                    // PrintWriter does not throw on write errors, so it is closed first to flush
                    // the data and then checkError reports whether anything failed.
                    pw.close();
                    if (pw.checkError()) {
                        throw new IOException("write failed");
                    }
                    // The downloaded flag is set before the messages are posted, so the refresh
                    // triggered by MSG_UPDATE_DL_BTN reads the new state.
                    DataService.getInstance().setGuideDownloaded(guideId, true);
                    Message message = new Message();
                    message.what = MSG_UPDATE_DL_BTN;
                    handler.sendMessage(message);
                    message = new Message();
                    message.what = MSG_DOWNLOAD_SUCCESS;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    if (file.exists()) {
                        file.delete();
                    }
                } finally {
                    // Runs on both paths; closing a PrintWriter that is already closed has no
                    // effect.
                    if (pw != null) {
                        pw.close();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * 显示指南概要信息
     */
    private void showGuideInfo(GuideItem item) {
        titleView.setText(item.title);
        if (!TextUtils.isEmpty(item.summary)) {
            summaryText = item.summary;
            summaryView.setText(HtmlUtil.fromHtml(item.summary));
            // The collapsed form shows four lines with an ellipsis, and the toggle offers to
            // expand.
            summaryView.setMaxLines(4);
            moreButton.setText(getString(R.string.str_expand));
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            // The line count is only known after layout, so the check is posted to run after the
            // view has been measured. If the layout is still null, the toggle's visibility is left
            // unchanged.
            summaryView.post(new Runnable() {
                @Override
                public void run() {
                    Layout layout = summaryView.getLayout();
                    if (layout != null) {
                        if (layout.getLineCount() > 4) {
                            SimpleGuideActivity.this.moreButton.setVisibility(View.VISIBLE);
                        } else {
                            SimpleGuideActivity.this.moreButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        magazineView.setText(String.format("%s %s", item.magazine, item.year));
        //refresh download button text
        refreshDownloadButton();
    }

    //update the text of download/read button
    private void refreshDownloadButton() {
        DataService.getInstance().isGuideDownloaded(guideId, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                downloadButton.setText(getString(R.string.download_guide));
                downloadButton.setBackgroundResource(R.drawable.btn_blue);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            public void onSuccess(Boolean ret){
                if (ret){
                    downloadButton.setText(getString(R.string.read_guide));
                    downloadButton.setBackgroundResource(R.drawable.btn_red);
                } else {
                    downloadButton.setText(getString(R.string.download_guide));
                    downloadButton.setBackgroundResource(R.drawable.btn_blue);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_more:
                // The toggle's current text decides the direction. The summary is re-rendered from
                // summaryText each time, so the text is rebuilt from the stored HTML whichever way
                // it goes.
                String text = moreButton.getText().toString();
                summaryView.setText(HtmlUtil.fromHtml(summaryText));
                summaryView.setEllipsize(TextUtils.TruncateAt.END);
                if (TextUtils.equals(getString(R.string.str_expand), text)) {
                    Analytics.onEvent(context, pageName, "click_expand_guide");
                    moreButton.setText(getString(R.string.str_collapse));
                    summaryView.setMaxLines(100);
                } else {
                    Analytics.onEvent(context, pageName, "click_collapse_guide");
                    moreButton.setText(getString(R.string.str_expand));
                    summaryView.setMaxLines(4);
                }
                break;
            case R.id.tv_guide_btn:
                onDownloadClick();
                break;
            // All four "more" rows open the same related-guide list for this guide id.
            case R.id.rl_more_original:
            case R.id.rl_more_translation:
            case R.id.rl_more_explanation:
            case R.id.rl_more_history:
                Analytics.onEvent(context, pageName, "click_more_related_guide");
                startActivity(GuideListActivity.createIntent(context, getString(R.string.title_related_guide),String.valueOf(guideId),2));
                break;
            default:
                break;
        }
    }

    /**
     * Downloading is gated: the activation status must be 1, and the parsed expiry time must not
     * have passed. If the expiry string fails to parse, the date is null and the user is let
     * through. After that, a file already on disk is opened directly; otherwise a network
     * connection is needed to start the download.
     */
    private void onDownloadClick(){
        int type = MyApplication.activation.getStatus(MyApplication.userKey);
        if (type != 1){
            FragmentUtil.showDialog(this, DialogMessages.create(), "NeedActive");
        } else {
            Date date = DateUtil2.parse(MyApplication.activation.getExpireDate(MyApplication.userKey), "yyyy-MM-dd hh:mm:ss");
            if (date != null) {
                long end = date.getTime();
                long now = System.currentTimeMillis();
                if (now > end) {
                    FragmentUtil.showDialog(this, DialogMessages.create(), "NeedActive");
                    return;
                }
            }
            //already downloaded
            if (MyApplication.hasGuideFile(guideId)) {
                openGuideDetail();
            } else {
                if (!NetworkUtil.isConnected(this)) {
                    ToastUtil.show(this, R.string.download_net_needed);
                } else {
                    Analytics.onItemEvent(context,pageName,"click_download_guide",String.valueOf(guideId),titleView.getText().toString());
                    downloadGuide();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onEvent(this,"show_guide-simple","",String.valueOf(guideId),"");
    }

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity in
     * memory. Messages that arrive after it has been collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<SimpleGuideActivity> activityRef;

        ActivityHandler(SimpleGuideActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SimpleGuideActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_QUERY_FAIL:
                        // The fallback text is shown when the server message is empty. If obj is
                        // not a String, nothing is shown.
                        if (msg.obj instanceof String) {
                            String message = (String) msg.obj;
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.show(activity, message);
                            } else {
                                ToastUtil.show(activity, "查询次数超过每日限额");
                            }
                        }
                        break;
                    case MSG_UPDATE_DL_BTN:
                        activity.refreshDownloadButton();
                        break;
                    case MSG_DOWNLOAD_SUCCESS:
                        // Sent by the writer thread right after MSG_UPDATE_DL_BTN, so the button
                        // refresh is started before the reader opens.
                        ToastUtil.show(activity, R.string.download_guide_success);
                        activity.openGuideDetail();
                        break;
                    case MSG_RETRY_DOWNLOAD:
                        ToastUtil.show(activity, R.string.server_error_try_later);
                        activity.refreshDownloadButton();
                        break;
                    case MSG_DOWNLOAD_FAIL:
                        // Uses the server message carried in obj, falling back to a generic
                        // failure string when that message is empty.
                        String failMessage = msg.obj.toString();
                        if (!TextUtils.isEmpty(failMessage)) {
                            ToastUtil.show(activity, failMessage);
                        } else {
                            ToastUtil.show(activity, R.string.download_guide_fail);
                        }
                        activity.refreshDownloadButton();
                        break;
                    case MSG_TOKEN_EXPIRED:
                        // On an expired token the stored session is cleared before the login
                        // screen opens, so the login starts from a signed-out state.
                        ToastUtil.show(activity, R.string.error_7);
                        UserSession.getInstance(activity).clear();
                        SSOLoginActivity.start(activity);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
