/*
 * Shows the user's DingDang balance, today's earnings and a list of tasks. Each task is drawn as a
 * pair of views: server status 2 shows the second view, and any other status shows the first.
 * loadTaskInfo runs on every onResume, so returning from a task screen refreshes the page, and
 * onStop cancels both pending calls. The sign-in button disables itself and calls signIn. On
 * success it swaps to the done button, shows a reward dialog and adds the reward to the shown
 * counts. The other rows track the click and start the matching task screen.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.activity.WebActivity;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.dialog.RewardDialogFragment;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskCenterActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Used as the tag of the reward dialog fragment.
     */
    private static final String TAG = TaskCenterActivity.class.getSimpleName();

    private TextView dingDangCountView;
    private TextView todayCountView;
    private Button signButton;
    private Button signOkButton;
    private ImageView qaIconView;
    private ImageView shareIconView;
    private ImageView inviteIconView;
    private ImageView doctorAuthIconView;
    private ImageView replenishIconView;
    private ImageView wechatIconView;
    private TextView qaTextView;
    private TextView shareTextView;
    private TextView inviteTextView;
    private TextView doctorAuthTextView;
    private TextView replenishTextView;
    private TextView wechatTextView;
    /**
     * Last known balance and today's earnings. They are set from the task info and raised locally
     * by a successful sign-in.
     */
    private int dingDangCount = 0;
    private int todayDingDangCount = 0;

    /**
     * Kept so onStop can cancel requests still in flight.
     */
    private Call<JsonObject> infoCall;
    private Call<JsonObject> signCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_center);
        pageName = "task_center";
        HtmlUtil.setStatusBarColor(getWindow(), R.color.color_284d86);
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(context, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setItemText(0, getString(R.string.task_center));
        toolbarHelper.setToolbarBackground(R.color.color_3260a8);
        toolbarHelper.setUnderLineVisibility(View.GONE);
        toolbarHelper.setTitleTextColor(Color.WHITE);
        toolbarHelper.setBackIconRes(R.drawable.arrow_back_white);
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void initViews() {
        dingDangCountView = findViewById(R.id.tv_dd_count);
        todayCountView = findViewById(R.id.tv_today_dd_count);
        dingDangCountView.setText(String.valueOf(dingDangCount));
        todayCountView.setText(getString(R.string.task_today_dd_count, String.valueOf(todayDingDangCount)));
        signButton = findViewById(R.id.btn_sign);
        signOkButton = findViewById(R.id.btn_sign_ok);
        // Both sign buttons and every task pair start hidden. bindTaskItem later shows exactly one
        // view of each pair, so no stale state shows before the info arrives.
        signButton.setVisibility(View.GONE);
        signOkButton.setVisibility(View.GONE);
        qaIconView = findViewById(R.id.iv_right_qa);
        qaTextView = findViewById(R.id.tv_right_qa);
        qaIconView.setVisibility(View.GONE);
        qaTextView.setVisibility(View.GONE);
        shareIconView = findViewById(R.id.iv_right_share);
        shareTextView = findViewById(R.id.tv_right_share);
        shareIconView.setVisibility(View.GONE);
        shareTextView.setVisibility(View.GONE);
        inviteIconView = findViewById(R.id.iv_right_invite);
        inviteTextView = findViewById(R.id.tv_right_invite);
        inviteIconView.setVisibility(View.GONE);
        inviteTextView.setVisibility(View.GONE);
        doctorAuthIconView = findViewById(R.id.iv_right_doctorAuth);
        doctorAuthTextView = findViewById(R.id.tv_right_doctorAuth);
        doctorAuthIconView.setVisibility(View.GONE);
        doctorAuthTextView.setVisibility(View.GONE);
        replenishIconView = findViewById(R.id.iv_right_replenishInfo);
        replenishTextView = findViewById(R.id.tv_right_replenishInfo);
        replenishIconView.setVisibility(View.GONE);
        replenishTextView.setVisibility(View.GONE);
        wechatIconView = findViewById(R.id.iv_right_bindingWeChat);
        wechatTextView = findViewById(R.id.tv_right_bindingWeChat);
        wechatIconView.setVisibility(View.GONE);
        wechatTextView.setVisibility(View.GONE);
        signButton.setOnClickListener(this);
        findViewById(R.id.rl_qa).setOnClickListener(this);
        findViewById(R.id.rl_share).setOnClickListener(this);
        findViewById(R.id.rl_invite).setOnClickListener(this);
        findViewById(R.id.rl_doctorAuth).setOnClickListener(this);
        findViewById(R.id.rl_replenishInfo).setOnClickListener(this);
        findViewById(R.id.rl_bindingWeChat).setOnClickListener(this);
        findViewById(R.id.ll_exchange_gift).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume rather than once in onCreate, so counts and task states update
        // after the user comes back from a task.
        loadTaskInfo();
    }

    private void loadTaskInfo() {
        Map<String, String> headers = RequestParams.getParams(context);
        infoCall = ApiClient2.getInstance().getTaskInfo(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                renderTaskInfo(response);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // onStop cancels infoCall, and the cancellation arrives here. A canceled call is
                // not reported as an error.
                if (call.isCanceled()) {
                    return;
                }
                ToastUtil.showError(context);
            }
        }, headers);
    }

    private void renderTaskInfo(Response<JsonObject> response) {
        JsonObject body = response.body();
        // A response with no parsed body, such as an error response, returns here silently, and
        // the views keep their earlier state.
        if (body == null || !body.isJsonObject() || body.getAsJsonObject() == null) {
            return;
        }
        // Every value is read from the "results" object. A missing or non-object value leaves the
        // screen unchanged.
        JsonElement results = body.getAsJsonObject().get("results");
        if (results == null || !results.isJsonObject()) {
            return;
        }
        JsonObject data = results.getAsJsonObject();
        showDingDangCount(data.get("dingDangCount"));
        JsonElement todayDingDang = data.get("dingDangToday");
        // A missing "dingDangToday" keeps the previous count.
        if (todayDingDang != null) {
            todayDingDangCount = todayDingDang.getAsInt();
            todayCountView.setText(getString(R.string.task_today_dd_count, String.valueOf(todayDingDangCount)));
        }
        // For each key the first view is shown unless the status is 2. For sign-in, the pair is
        // the sign button and the done button.
        bindTaskItem(data.get("sign_in"), signButton, signOkButton);
        bindTaskItem(data.get("drug_question"), qaIconView, qaTextView);
        bindTaskItem(data.get("drug_exp_share"), shareIconView, shareTextView);
        bindTaskItem(data.get("invite"), inviteIconView, inviteTextView);
        bindTaskItem(data.get("doc_check"), doctorAuthIconView, doctorAuthTextView);
        bindTaskItem(data.get("profile"), replenishIconView, replenishTextView);
        bindTaskItem(data.get("weixin"), wechatIconView, wechatTextView);
    }

    /**
     * Shows {@code second} when the task's status is 2, otherwise shows {@code first}.
     */
    private void bindTaskItem(JsonElement taskItem, View first, View second) {
        // Status defaults to 1, so a missing task, a non-object value or a missing or unreadable
        // "status" all show the first view.
        int status = 1;
        if (taskItem != null && taskItem.isJsonObject() && taskItem.getAsJsonObject() != null) {
            try {
                status = taskItem.getAsJsonObject().get("status").getAsInt();
            } catch (Exception ignore) {
            }
        }
        if (status == 2) {
            first.setVisibility(View.GONE);
            second.setVisibility(View.VISIBLE);
        } else {
            second.setVisibility(View.GONE);
            first.setVisibility(View.VISIBLE);
        }
    }

    private void showDingDangCount(JsonElement jDingDangCount) {
        // A missing value keeps the previous balance and text size.
        if (jDingDangCount == null) {
            return;
        }
        dingDangCount = jDingDangCount.getAsInt();
        // The text shrinks with the digit count so long balances fit: up to 4 digits gives 40, 5
        // gives 32, 6 gives 26, 7 gives 22, and 8 or more gives 20. For example, 123456 has 6
        // digits and is shown at 26.
        if (dingDangCount > 0) {
            int length = String.valueOf(dingDangCount).length();
            dingDangCountView.setText(String.valueOf(dingDangCount));
            switch (length) {
                case 1:
                case 2:
                case 3:
                case 4:
                    dingDangCountView.setTextSize(40);
                    break;
                case 5:
                    dingDangCountView.setTextSize(32);
                    break;
                case 6:
                    dingDangCountView.setTextSize(26);
                    break;
                case 7:
                    dingDangCountView.setTextSize(22);
                    break;
                default:
                    dingDangCountView.setTextSize(20);
                    break;
            }
        } else {
            // Zero or a negative value is shown at the full size of 40.
            dingDangCountView.setText(String.valueOf(dingDangCount));
            dingDangCountView.setTextSize(40);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_exchange_gift:
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context,
                        pageName, "click_dingdang_task");
                Intent intent = WebActivity.createIntent(context, 1);
                // Like the other task intents below, this one carries "chg_stt_clr" true for the
                // started screen to read.
                intent.putExtra("chg_stt_clr", true);
                intent.putExtra("url", "https://auth.example/api/user/jump?" +
                        "ac=" + MyApplication.ac + "&mc=" + MyApplication.mc + "&service=https://mall.example/%23/&username=" + MyApplication.username);
                intent.putExtra("title", "丁当兑换");
                startActivity(intent);
                break;
            case R.id.btn_sign:
                // The button is disabled before the request so repeated taps can't start a second
                // sign-in. Only resetSignButton re-enables it, and success replaces it with the
                // done button.
                signButton.setClickable(false);
                signButton.setEnabled(false);
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_sign");
                signIn();
                break;
            case R.id.rl_qa:
                int qaId = MyApplication.instance.getQaArticleId();
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_join_qa");
                // Nothing opens when no article id is set (0 or less), but the click is still
                // tracked.
                if (qaId > 0) {
                    intent = ArticleDetailActivity.createIntent(context, qaId, "task_center");
                    intent.putExtra("chg_stt_clr", true);
                    startActivity(intent);
                }
                break;
            case R.id.rl_share:
                int shareId = MyApplication.instance.getShareArticleId();
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_share_article");
                // Same rule as the Q&A row: an id of 0 or less opens nothing.
                if (shareId > 0) {
                    intent = ArticleDetailActivity.createIntent(context, shareId, "task_center");
                    intent.putExtra("chg_stt_clr", true);
                    startActivity(intent);
                }
                break;
            case R.id.rl_invite:
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_invite_friend_earn_ding_dang");
                startActivity(InvitePrepareActivity.createIntent(context));
                break;
            case R.id.rl_doctorAuth:
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_doctor_auth");
                intent = new Intent(context, PhysicianAuthActivity.class);
                intent.putExtra("chg_stt_clr", true);
                intent.putExtra("url", getString(R.string.url_phy_auth));
                startActivity(intent);
                break;
            case R.id.rl_replenishInfo:
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_user_profile");
                intent = WebActivity.createIntent(context, 2);
                intent.putExtra("chg_stt_clr", true);
                intent.putExtra("url", RequestParams.getAccountUrl());
                intent.putExtra("title", "账号设置");
                startActivity(intent);
                break;
            case R.id.rl_bindingWeChat:
                cn.sylatec.medicinehelper.util.Analytics.trackEvent(context, pageName, "click_wechat_bind");
                DensityUtil.bindWeChat(context, "", "");
                break;
            default:
                break;
        }
    }

    private void signIn() {
        Map<String, String> headers = RequestParams.getParams(context);
        signCall = ApiClient2.getInstance().signIn(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null or non-2xx response re-enables the button and shows a retry toast.
                if (response == null || !response.isSuccessful()) {
                    resetSignButton();
                    return;
                }
                JsonObject body = response.body();
                JsonElement result = null;
                JsonElement jSuccess = null;
                if (body != null) {
                    jSuccess = body.get("success");
                    result = body.get("results");
                }
                // Success needs both a "results" element and "success" true. Any other body, or
                // none at all, re-enables the button.
                if (result == null || jSuccess == null || !jSuccess.getAsBoolean()) {
                    resetSignButton();
                } else {
                    signButton.setVisibility(View.GONE);
                    signOkButton.setVisibility(View.VISIBLE);
                    // The reward dialog shows on every successful sign-in, whether or not a
                    // dingDangAdd value comes back.
                    FragmentUtil.show(TaskCenterActivity.this, new RewardDialogFragment(), TAG);
                    JsonElement jDingDangAdd = null;
                    if (result.isJsonObject() && result.getAsJsonObject() != null) {
                        jDingDangAdd = result.getAsJsonObject().get("dingDangAdd");
                    }
                    // The shown balance and today's count each go up by "dingDangAdd" only when
                    // it is present and positive.
                    if (jDingDangAdd != null && jDingDangAdd.getAsInt() > 0) {
                        // With a balance of 100, today's count at 5 and dingDangAdd of 10, the
                        // views read 110 and 15. These are local sums until the next loadTaskInfo
                        // in onResume replaces them with server values.
                        dingDangCount += jDingDangAdd.getAsInt();
                        todayDingDangCount += jDingDangAdd.getAsInt();
                        dingDangCountView.setText(String.valueOf(dingDangCount));
                        todayCountView.setText(getString(R.string.task_today_dd_count, String.valueOf(todayDingDangCount)));
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Any failure re-enables the button so the user can try again.
                resetSignButton();
            }
        }, headers);
    }

    /**
     * Shared failure path for sign-in: restores the button and asks the user to retry.
     */
    private void resetSignButton() {
        signButton.setClickable(true);
        signButton.setEnabled(true);
        ToastUtil.show(context, "请稍后重试");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, TaskCenterActivity.class);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Canceling stops the callbacks from updating views after the screen stops. onResume
        // issues loadTaskInfo again when the user returns.
        if (infoCall != null && !infoCall.isCanceled()) {
            infoCall.cancel();
        }
        if (signCall != null && !signCall.isCanceled()) {
            signCall.cancel();
        }
    }
}
