/*
 * Shows the user's task screen and its dingdang totals, and refreshes them from the server each
 * time the screen resumes. The task response sets the two counters and, for sign-in and each of
 * six task rows, shows one view of a pair and hides the other. initViews must run before any
 * response arrives, because the handlers write to the views it looks up. Tapping sign-in disables
 * the button and sends a sign-in request. A successful result adds the reward to both counters,
 * and any failure re-enables the button. Both calls are cancelled in onStop if they are still
 * pending.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.util.ApiParams;
import cn.sylatec.medicinehelper.common.util.DialogUtil;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.util.StatusBarUtil;
import cn.sylatec.medicinehelper.common.widgets.TitleToolbar;
import cn.sylatec.medicinehelper.common.UserInfo;
import cn.sylatec.medicinehelper.common.ArticleRouter;
import cn.sylatec.medicinehelper.common.network.ApiService;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.dialog.SignInDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 任务中心
 */
public class TaskCenterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TaskCenterActivity.class.getSimpleName();
    private TextView dingDangCountView;
    private TextView todayDingDangCountView;
    private ImageView qaStatusIcon;
    private TextView qaStatusText;
    private ImageView shareStatusIcon;
    private TextView shareStatusText;
    private ImageView inviteStatusIcon;
    private TextView inviteStatusText;
    private ImageView doctorAuthStatusIcon;
    private TextView doctorAuthStatusText;
    private ImageView profileStatusIcon;
    private TextView profileStatusText;
    private ImageView wechatStatusIcon;
    private TextView wechatStatusText;
    private Button signButton;
    private Button signOkButton;

    /**
     * Header totals start at zero and are replaced from the task response when it carries them.
     * The sign-in reward is added to them directly, without another fetch.
     */
    private int dingDangCount = 0;
    private int todayDingDangCount = 0;

    /**
     * Kept so onStop can cancel a request still in flight. Each new request overwrites the
     * previous reference.
     */
    private Call<JsonObject> taskCall;
    private Call<JsonObject> signCall;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_center);
        // Every tracking event sent from onClick uses this page name.
        pageName = "task_center";
        StatusBarUtil.setStatusBarColor(getWindow(), R.color.color_284d86);
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Pressing back in the toolbar closes this screen.
        TitleToolbar commonToolbar = new TitleToolbar(context, 10) {
            @Override protected void onBackClick() {
                TaskCenterActivity.this.finish();
            }
        };
        commonToolbar.setTitleText(0, getString(R.string.task_center));
        commonToolbar.setToolbarBackground(R.color.color_3260a8);
        commonToolbar.setUnderLineVisibility(View.GONE);
        commonToolbar.setTitleTextColor(Color.WHITE);
        commonToolbar.setBackIconRes(R.drawable.arrow_back_white);
        setupToolbar(toolbar, commonToolbar);
    }

    private void initViews() {
        // 初始化自定义的丁当数量布局
        dingDangCountView = (TextView) findViewById(R.id.tv_dd_count);
        todayDingDangCountView = (TextView) findViewById(R.id.tv_today_dd_count);
        // The zero defaults stay on screen until the first task response arrives.
        dingDangCountView.setText(String.valueOf(dingDangCount));
        todayDingDangCountView.setText(getString(R.string.task_today_dd_count, String.valueOf(todayDingDangCount)));
        // 签到
        signButton = (Button) findViewById(R.id.btn_sign);
        signOkButton = (Button) findViewById(R.id.btn_sign_ok);
        // Every status view starts hidden, so no state is shown before the server reports one.
        // updateEntryState later makes one view of each pair visible.
        signButton.setVisibility(View.GONE);
        signOkButton.setVisibility(View.GONE);
        // 药经验问答
        qaStatusIcon = (ImageView) findViewById(R.id.iv_right_qa);
        qaStatusText = (TextView) findViewById(R.id.tv_right_qa);
        qaStatusIcon.setVisibility(View.GONE);
        qaStatusText.setVisibility(View.GONE);
        // 用药经验分享
        shareStatusIcon = (ImageView) findViewById(R.id.iv_right_share);
        shareStatusText = (TextView) findViewById(R.id.tv_right_share);
        shareStatusIcon.setVisibility(View.GONE);
        shareStatusText.setVisibility(View.GONE);
        // 邀请好友
        inviteStatusIcon = (ImageView) findViewById(R.id.iv_right_invite);
        inviteStatusText = (TextView) findViewById(R.id.tv_right_invite);
        inviteStatusIcon.setVisibility(View.GONE);
        inviteStatusText.setVisibility(View.GONE);
        // 执业认证
        doctorAuthStatusIcon = (ImageView) findViewById(R.id.iv_right_doctorAuth);
        doctorAuthStatusText = (TextView) findViewById(R.id.tv_right_doctorAuth);
        doctorAuthStatusIcon.setVisibility(View.GONE);
        doctorAuthStatusText.setVisibility(View.GONE);
        // 完善资料
        profileStatusIcon = (ImageView) findViewById(R.id.iv_right_replenishInfo);
        profileStatusText = (TextView) findViewById(R.id.tv_right_replenishInfo);
        profileStatusIcon.setVisibility(View.GONE);
        profileStatusText.setVisibility(View.GONE);
        // 绑定微信
        wechatStatusIcon = (ImageView) findViewById(R.id.iv_right_bindingWeChat);
        wechatStatusText = (TextView) findViewById(R.id.tv_right_bindingWeChat);
        wechatStatusIcon.setVisibility(View.GONE);
        wechatStatusText.setVisibility(View.GONE);
        // 监听器
        signButton.setOnClickListener(this);
        findViewById(R.id.rl_qa).setOnClickListener(this);
        findViewById(R.id.rl_share).setOnClickListener(this);
        findViewById(R.id.rl_invite).setOnClickListener(this);
        findViewById(R.id.rl_doctorAuth).setOnClickListener(this);
        findViewById(R.id.rl_replenishInfo).setOnClickListener(this);
        findViewById(R.id.rl_bindingWeChat).setOnClickListener(this);
        findViewById(R.id.ll_exchange_gift).setOnClickListener(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the task states after the user returns from a task
        // screen opened in onClick.
        requestTaskCenter();
    }

    private void requestTaskCenter() {
        Map<String, String> apiParams = ApiParams.getCommonParams(context);
        // A transport failure only shows a dialog and leaves the views as they were.
        taskCall = ApiService.getInstance().getTaskCenter(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleTaskResponse(response);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DialogUtils.showRequestFailed(context);
            }
        }, apiParams);
    }

    /**
     * If the body is null or fails the shape checks, this returns early and the screen keeps its
     * previous counts and states. Otherwise each known key in results drives one counter or one
     * pair of views.
     */
    private void handleTaskResponse(Response<JsonObject> response) {
        JsonObject jsonResponse = response.body();
        if (jsonResponse == null || !jsonResponse.h() || jsonResponse.k() == null) {
            return;
        }
        JsonObject logicBody = jsonResponse.k();
        JsonElement results = logicBody.b("results");
        if (results != null && results.h()) {
            JsonObject json = results.k();
            JsonElement ddCount = json.b("dingDangCount");
            updateDingDangCount(ddCount);
            // 当天累积获得的丁当数量
            JsonElement ddToday = json.b("dingDangToday");
            // Today's count is replaced only when its key is present, so a missing key keeps the
            // older value.
            if (ddToday != null) {
                todayDingDangCount = ddToday.e();
                todayDingDangCountView.setText(getString(R.string.task_today_dd_count,
                        String.valueOf(todayDingDangCount)));
            }
            // For sign-in, the sign button is the not-done view and the sign-ok button is the done
            // view, so a completed sign-in hides the button.
            JsonElement sign = json.b("sign_in");
            updateEntryState(sign, signButton, signOkButton);
            JsonElement drugQuestion = json.b("drug_question");
            updateEntryState(drugQuestion, qaStatusIcon, qaStatusText);
            JsonElement drugShare = json.b("drug_exp_share");
            updateEntryState(drugShare, shareStatusIcon, shareStatusText);
            JsonElement invite = json.b("invite");
            updateEntryState(invite, inviteStatusIcon, inviteStatusText);
            JsonElement docCheck = json.b("doc_check");
            updateEntryState(docCheck, doctorAuthStatusIcon, doctorAuthStatusText);
            JsonElement profile = json.b("profile");
            updateEntryState(profile, profileStatusIcon, profileStatusText);
            JsonElement weixin = json.b("weixin");
            updateEntryState(weixin, wechatStatusIcon, wechatStatusText);
        }
    }

    /**
     * 显示签到、问答、分享、邀请任务的完成状态
     */
    private void updateEntryState(JsonElement jsonElement, View uncompletedView, View completedView) {
        // The state defaults to 1. A missing element, one that fails the shape check, or a status
        // that throws while being read all count as not completed, and only status 2 counts as
        // completed.
        int state = 1;
        if (jsonElement != null && jsonElement.h() && jsonElement.k() != null) {
            JsonObject json = jsonElement.k();
            try {
                state = json.b("status").e();
            } catch (Exception e) {
                state = 1; // 默认为未完成状态：1
            }
        }
        // Exactly one view of the pair ends up visible. For example, status 2 for invite hides the
        // invite icon and shows the invite text.
        if (state == 2) {
            // 已完成
            uncompletedView.setVisibility(View.GONE);
            completedView.setVisibility(View.VISIBLE);
        } else {
            // 未完成
            completedView.setVisibility(View.GONE);
            uncompletedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null element leaves both the count and its text unchanged.
     */
    private void updateDingDangCount(JsonElement jsonElement) {
        if (jsonElement != null) {
            dingDangCount = jsonElement.e();
            if (dingDangCount > 0) {
                int length = String.valueOf(dingDangCount).length();
                dingDangCountView.setText(String.valueOf(dingDangCount));
                // The font shrinks as the digit count grows so the number still fits: 1 to 4
                // digits use size 40, 5 use 32, 6 use 26, 7 use 22, and 8 or more use 20. For
                // example, 123456 has 6 digits and gets size 26.
                switch (length) {
                    case 7:
                        dingDangCountView.setTextSize(22F);
                        break;
                    case 6:
                        dingDangCountView.setTextSize(26F);
                        break;
                    case 5:
                        dingDangCountView.setTextSize(32F);
                        break;
                    case 4:
                    case 3:
                    case 2:
                    case 1:
                        dingDangCountView.setTextSize(40F);
                        break;
                    default:
                        dingDangCountView.setTextSize(20F);
                        break;
                }
            } else {
                // A zero or negative count is shown at the largest size.
                dingDangCountView.setText(String.valueOf(dingDangCount));
                dingDangCountView.setTextSize(40F);
            }
        }
    }

    /**
     * Dispatches on the clicked view's id, and every branch records a tracking event before it
     * acts.
     */
    @Override public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ll_exchange_gift) {  //丁当兑换
            EventTracker.trackEvent(context, pageName, "click_dingdang_task");
            Intent intent = WebActivity.createIntent(context, 1);
            // The same flag is also set for the other web pages opened from this method.
            intent.putExtra("chg_stt_clr", true);
            // The jump URL passes the user's ac, mc and username from UserInfo as query
            // parameters.
            String url = "https://auth.vendor.example/api/user/jump?ac=" + UserInfo.ac + "&mc=" + UserInfo.mc + "&service=https://mall.vendor.example/%23/&username=" + UserInfo.username;
            intent.putExtra("url", url);
            intent.putExtra("title", "丁当兑换");
            startActivity(intent);
        } else if (i == R.id.btn_sign) {
            // Disabling the button before the request stops a second tap from sending another
            // sign-in. restoreSignButton re-enables it on any failure.
            signButton.setClickable(false);
            signButton.setEnabled(false);
            EventTracker.trackEvent(context, pageName, "click_sign");
            signIn();
        } else if (i == R.id.rl_qa) {
            int articleId = UserInfo.config.getQaArticleId();
            EventTracker.trackEvent(context, pageName, "click_join_qa");
            // An id of 0 or less opens nothing, but the click has already been tracked.
            if (articleId > 0) {
                ArticleRouter.openArticle(articleId, "task_center");
            }
        } else if (i == R.id.rl_share) {
            int articleId = UserInfo.config.getShareArticleId();
            EventTracker.trackEvent(context, pageName, "click_share_article");
            if (articleId > 0) {
                ArticleRouter.openArticle(articleId, "task_center");
            }
        } else if (i == R.id.rl_invite) {
            EventTracker.trackEvent(context, pageName, "click_invite_friend_earn_ding_dang");
            startActivity(InvitePrepareActivity.createIntent(context));
        } else if (i == R.id.rl_doctorAuth) {
            EventTracker.trackEvent(context, pageName, "click_doctor_auth");
            Intent intent = new Intent(context, PhysicianAuthActivity.class);
            intent.putExtra("chg_stt_clr", true);
            // The auth page URL comes from a string resource, with apppos=7 and the user's ac
            // appended.
            intent.putExtra("url", getString(R.string.url_phy_auth) + "?apppos=7&ac=" + UserInfo.ac);
            startActivity(intent);
        } else if (i == R.id.rl_replenishInfo) {
            EventTracker.trackEvent(context, pageName, "click_user_profile");
            Intent intent = WebActivity.createIntent(context, 2);
            intent.putExtra("chg_stt_clr", true);
            String url = ApiParams.getProfileUrl();
            intent.putExtra("url", url);
            intent.putExtra("title", "账号设置");
            startActivity(intent);
        } else if (i == R.id.rl_bindingWeChat) {
            EventTracker.trackEvent(context, pageName, "click_wechat_bind");
            bindWeChat();
        }
    }

    private void signIn() {
        // Counting as a success needs four things: an HTTP success, a body containing both a
        // success key and a results key, and a success flag that passes its check. Any other
        // outcome, including a transport failure, re-enables the button and shows a retry toast.
        signCall = ApiService.getInstance().signIn(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response == null || !response.isSuccessful()) {
                    restoreSignButton();
                    return;
                }
                JsonObject jsonResponse = response.body();
                JsonElement logicSuccess = null;
                JsonElement results = null;
                if (jsonResponse != null) {
                    logicSuccess = jsonResponse.b("success");
                    results = jsonResponse.b("results");
                }

                if (results == null || logicSuccess == null || !logicSuccess.f()) {
                    restoreSignButton();
                    return;
                }
                // On success the button is replaced by the done button, the same state a sign_in
                // status of 2 gives on the next fetch, and a dialog is shown.
                signButton.setVisibility(View.GONE);
                signOkButton.setVisibility(View.VISIBLE);
                DialogUtil.showDialog(TaskCenterActivity.this, new SignInDialog(), TAG);
                JsonElement dingDangAdd = null;
                if (results.h() && results.k() != null) {
                    JsonObject result = results.k();
                    dingDangAdd = result.b("dingDangAdd");
                }
                // 改变签到状态，更新丁当数量
                if (dingDangAdd != null && dingDangAdd.e() > 0) {
                    dingDangCount += dingDangAdd.e();
                    todayDingDangCount += dingDangAdd.e();
                    dingDangCountView.setText(String.valueOf(dingDangCount));
                    todayDingDangCountView.setText(getString(R.string.task_today_dd_count, String.valueOf(todayDingDangCount)));
                }
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                restoreSignButton();
            }
        }, ApiParams.getCommonParams(context));
    }

    /**
     * Shared failure path for sign-in, which undoes the disabling done in onClick so the user can
     * tap again.
     */
    private void restoreSignButton() {
        signButton.setClickable(true);
        signButton.setEnabled(true);
        DialogUtils.showToast(context, "请稍后重试");
    }

    /**
     * The screen needs no extras, because it loads everything itself on resume.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TaskCenterActivity.class);
        return intent;
    }

    @Override protected void onStop() {
        super.onStop();
        // Cancelling here keeps callbacks from updating views while the screen is stopped.
        // onResume sends a fresh task request when the user returns.
        if (taskCall != null && !taskCall.isCanceled()) {
            taskCall.cancel();
        }
        if (signCall != null && !signCall.isCanceled()) {
            signCall.cancel();
        }
    }
}
