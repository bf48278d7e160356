/*
 * Shows a clinical pathway's summary (title, year, first diagnosis, operation) and one button
 * whose action depends on membership and on whether the full pathway file is stored locally.
 * onCreate reads the id and title from the intent, injects the presenter, binds views and asks for
 * the detail. The detail comes back through showPathwayDetail, which also sets modifyDate. A
 * non-member tap opens the purchase flow. A member tap opens the detail screen when the pathway is
 * cached, or else starts a download whose outcome arrives as messages to PathwayHandler. The
 * button text is recomputed from isPro, the file on disk and modifyDate after each of these
 * changes.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.simple;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.article.biz.pathway.detail.ClinicPathwayDetailActivity;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.CommonApplication.MemberUtil;
import cn.sylatec.medicinehelper.common.model.PathwayDetailBean;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import com.alibaba.android.arouter.facade.annotation.Route;

@Route(path = "/article/pathway/summary")
public class ClinicPathwaySimpleActivity extends BaseMvpActivity<ClinicPathwayPresenter> implements ClinicPathwayContract.PathwayView {

    private TextView titleView;
    private TextView yearView;
    private TextView firstDiagnosisView;
    private TextView contentView;
    private TextView guideButton;

    private String title;
    private String modifyDate;
    private long pathwayId;

    /**
     * Message codes shared with the presenter, which sets them as Message.what; package-private
     * access lets ClinicPathwayPresenter use them.
     */
    static final int DOWNLOADED_OK = 1;
    static final int DISMISS_PROGRESS = 2;
    static final int DOWNLOAD_ERROR = -2;
    static final int SERVER_ERROR = -3;
    static final int UN_AUTHORIZED = -5;
    /**
     * Built during construction on the main thread, so messages are handled there; it is handed to
     * the presenter for each download.
     */
    private PathwayHandler handler = new PathwayHandler(this);

    /**
     * Read from MemberUtil in onCreate and updated by the purchase callback; it decides both the
     * button text and the click path.
     */
    private boolean isPro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the presenter call below, since it sets pathwayId; an absent or
        // non-numeric "id" extra makes parseLong throw.
        readIntent();
        setContentView(R.layout.activity_pathway_info);

        //统计activity的名字
        pageName = "clinical_abstract";

        //依赖注入
        DaggerClinicPathwayComponent.builder()
                .setAppComponent(createAppComponent())
                .setModule(new ClinicPathwayModule(this))
                .build()
                .inject(this);

        // Set before bindViews because updateGuideButton inside it reads isPro.
        isPro = MemberUtil.isPro();

        bindViews();
        // Until the result arrives modifyDate is null, so isDownloaded treats any existing file as
        // current.
        presenter.loadDetail(pathwayId);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.pathway_info_titleView);
        yearView = (TextView) findViewById(R.id.pathway_info_yearView);
        firstDiagnosisView = (TextView) findViewById(R.id.pathway_info_firstDiagnosisView);
        contentView = (TextView) findViewById(R.id.pathway_info_contentView);
        guideButton = (TextView) findViewById(R.id.tv_guide_btn);

        updateGuideButton();
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGuideClick();
            }
        });
    }

    /**
     * Non-members get the upgrade prompt, members with a current file get the read text, and other
     * members get the download text; a new background drawable is set on each call.
     */
    private void updateGuideButton() {
        guideButton.setBackground(createButtonBackground());
        if (isPro) {
            if (isDownloaded(pathwayId, modifyDate)) {
                guideButton.setText(getString(R.string.read_whole_clinic));
            } else {
                guideButton.setText(getString(R.string.download_clinic));
            }
        } else {
            guideButton.setText("开通专业版会员，立即查看");
        }
    }

    /**
     * After a successful purchase the callback calls this method again, so the member path runs
     * without a second tap.
     */
    private void handleGuideClick() {
        if (!isPro) { //处理普通用户点击跳转专业版
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("entrance", "4");
            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", extra);

            Navigator.openProPay(this, "4", new ProPayService.ProPayCallback() {
                @Override
                public void onResult(boolean isPro) {
                    // The callback parameter shadows the field, so the outer-class qualifier is
                    // needed to store it.
                    ClinicPathwaySimpleActivity.this.isPro = isPro;
                    updateGuideButton();
                    if (ClinicPathwaySimpleActivity.this.isPro) {
                        handleGuideClick();
                    }
                }
            });
        } else {         //处理付费用户可以阅读
            // CacheUtil decides whether the pathway counts as cached; openDetail still checks the
            // file itself and asks for a redownload when it is missing.
            if (CacheUtil.isPathwayCached(pathwayId)) {
                openDetail();
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                ToastUtil.showToast(mContext, R.string.download_net_needed);
                return;
            }
            AnalyticsUtils.trackEventWithIds(mContext, pageName, "download_clinical_detail", String.valueOf(pathwayId), title);
            // The outcome comes back later through handler; the screen does not change until a
            // message arrives.
            presenter.downloadPathway(pathwayId, handler);
        }
    }

    private void openDetail() {
        String filePath = FilePaths.getPathwayFilePath(pathwayId);
        if (!new File(filePath).exists()) {
            ToastUtil.showToast(mContext, "未找到下载文件，请重新下载");
            return;
        }
        AnalyticsUtils.trackEventWithIds(mContext, pageName, "read_clinical_detail", String.valueOf(pathwayId), title);
        // Passes the title as currently shown, which is the loaded detail's title once
        // showPathwayDetail has run.
        startActivity(ClinicPathwayDetailActivity.newIntent(mContext, pathwayId, titleView.getText().toString()));
    }

    private void readIntent() {
        Bundle bundle = getIntent().getExtras();
        pathwayId = Long.parseLong(bundle.getString("id"));
        // This title is used only as an analytics label; the displayed title comes from the loaded
        // detail.
        title = bundle.getString("title");
    }

    @Override protected View createToolbarView() {
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        String titleName = getString(R.string.pathway_info_title);
        toolbarView.setTitle(titleName);
        return toolbarView;
    }

    /**
     * The id goes in as a String to match readIntent's getString; a long extra would make
     * getString return null.
     */
    public static Intent createIntent(Context context, String id, String title) {
        Intent intent = new Intent(context, ClinicPathwaySimpleActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    public void showPathwayDetail(PathwayDetailBean data) {
        // Set before updateGuideButton so the button reflects whether the local file is older than
        // the server copy.
        modifyDate = data.modifyDate;
        updateGuideButton();
        titleView.setText(data.title);
        yearView.setText(String.format("年份：%s", data.year));
        firstDiagnosisView.setText(String.format("第一诊断：\n%s(%s)",
                data.firstDiagnosis, data.firstDiagnosisCode));

        // contentView keeps its layout text when the detail has no operation name.
        if (!TextUtils.isEmpty(data.operationName)) {
            contentView.setText(String.format("手术名称：\n%s (%s)",
                    data.operationName, data.operationNameCode));
        }
    }

    private GradientDrawable createButtonBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor("#FC993D"));
        gradientDrawable.setCornerRadius(DensityUtil.dp2px(mContext, 5.0F));
        return gradientDrawable;
    }

    private boolean isDownloaded(long id, String serverModifyDate) {
        String filePath = FilePaths.getPathwayFilePath(id);
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        long fileModifiedDate = file.lastModified();
        // Stays 0 when the server date is empty or fails to parse, so any existing file then
        // counts as current.
        long serverModifiedDate = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        if (!TextUtils.isEmpty(serverModifyDate)) {
            try {
                serverModifiedDate = sdf.parse(serverModifyDate).getTime();
            } catch (ParseException ignore) {
            }
        }
        // Example: a file written at 10:00 against a server date of 09:30 the same day gives true
        // and the read text; a server date of 11:00 gives false and the download text.
        return serverModifiedDate <= fileModifiedDate;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackPageView(this,
                "show_pathway-simple",
                "",
                String.valueOf(pathwayId), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result repeats the button action; requestCode is not checked.
        if (resultCode == RESULT_OK) {
            handleGuideClick();
        }
    }

    /**
     * Static and holding the activity weakly, so a pending message does not keep a finished
     * activity alive; messages arriving after it is collected are dropped.
     */
    public static class PathwayHandler extends Handler {
        private final WeakReference<ClinicPathwaySimpleActivity> activityRef;

        PathwayHandler(ClinicPathwaySimpleActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClinicPathwaySimpleActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case SERVER_ERROR:
                        ToastUtil.showToast(activity, R.string.server_error_try_later);
                        activity.updateGuideButton();
                        break;
                    case DISMISS_PROGRESS:
                        activity.updateGuideButton();
                        break;
                    case DOWNLOADED_OK:
                        ToastUtil.showToast(activity, R.string.download_pathway_success);
                        // openDetail checks that the file exists before starting the detail
                        // screen.
                        activity.openDetail();
                        break;

                    case DOWNLOAD_ERROR://error
                        // The presenter puts an exception message in obj, which may be null; a
                        // null or empty message falls back to the generic failure text.
                        String errorMessage = msg.obj != null ? msg.obj.toString() : null;
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastUtil.showToast(activity, errorMessage);
                        } else {
                            ToastUtil.showToast(activity, R.string.download_guide_fail);
                        }
                        activity.updateGuideButton();
                        break;
                    case UN_AUTHORIZED:
                        ToastUtil.showToast(activity, R.string.error_7);
                        // The session is cleared before login opens, so the user must sign in
                        // again; the button is not refreshed on this path.
                        UserSession.getInstance(activity).clear();
                        SSOLoginActivity.start(activity);
                        break;
                }
            }
        }
    }
}
