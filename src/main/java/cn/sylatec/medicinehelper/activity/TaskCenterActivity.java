/*
 * Runs a task center screen with a points total, today's earned points, a daily sign-in button and
 * six task rows, each task (sign-in included) backed by a pair of views. Every onResume fetches
 * the task center JSON and writes its fields into the two counters and, through updateStatusView,
 * into the choice of which view of each pair is shown. Until that response arrives, initViews
 * leaves all pairs hidden. Tapping sign disables the button and posts a sign-in request: success
 * swaps in the done view, shows a success fragment and raises the counters locally, while any
 * failure re-enables the button through showSignError. Row taps open other screens, and onStop
 * cancels whichever request is still pending.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.SignInSuccessFragment;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class TaskCenterActivity extends BaseActivity2 implements View.OnClickListener {

    private static final String TAG = TaskCenterActivity.class.getSimpleName();
    /**
     * Sign-in pair: btnSign is the "left" view shown while "sign_in" status is not 2, and
     * btnSignOk is the "right" view shown when it is 2.
     */
    private Button btnSign;
    private TextView tvDdCount;
    private TextView tvTodayDdCount;
    /**
     * Running total shown in tvDdCount; loadTaskCenter sets it from the server, and a successful
     * sign-in raises it locally by the amount the server reports.
     */
    private int dingDangCount = 0;
    private Button btnSignOk;
    /**
     * Each task row has an image/text pair that loadTaskCenter passes to updateStatusView as left
     * and right: the image is shown for any status except 2, the text for status 2.
     */
    private ImageView ivRightQa;
    private TextView tvRightQa;
    private ImageView ivRightShare;
    private TextView tvRightShare;
    private ImageView ivRightInvite;
    private TextView tvRightInvite;
    private ImageView ivRightDoctorAuth;
    private TextView tvRightDoctorAuth;
    private ImageView ivRightBindingWeChat;
    private TextView tvRightBindingWeChat;
    private ImageView ivRightReplenishInfo;
    private TextView tvRightReplenishInfo;
    /**
     * Kept in fields only so onStop can cancel them; each new request overwrites the previous
     * reference.
     */
    private Call<JsonObject> taskCall;
    private Call<JsonObject> signCall;
    /**
     * Today's earned points, shown through the task_today_dd_count format string and updated in
     * the same two places as dingDangCount.
     */
    private int todayDingDang = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_center);
        // context must be assigned before the status bar colour and the toolbar helper below read
        // it.
        context = this;

        // setStatusBarColor exists only from Lollipop on, and the window draws the bar colour only
        // when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(context, R.color.color_284d86));
        }
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The anonymous subclass exists to close this screen when the toolbar's back action fires.
        ToolbarHelper toolbarHelper = new ToolbarHelper(context, 10) {
            @Override
            protected void onBackClick() {
                TaskCenterActivity.this.finish();
            }
        };
        toolbarHelper.setTitleText(0, getString(R.string.task_center));
        toolbarHelper.setToolbarBackground(R.color.color_3260a8);
        toolbarHelper.setUnderLineVisibility(View.GONE);
        toolbarHelper.setTitleTextColor(Color.WHITE);
        toolbarHelper.setBackIconRes(R.drawable.arrow_back_white);
        setupToolbar(toolbar, toolbarHelper);
    }

    /**
     * Shows zero for both counters and hides both views of every pair, so no task shows a state
     * before the server says which; every row routes its taps to onClick.
     */
    private void initViews() {
        tvDdCount = (TextView) findViewById(R.id.tv_dd_count);
        tvTodayDdCount = (TextView) findViewById(R.id.tv_today_dd_count);
        tvDdCount.setText(String.valueOf(dingDangCount));
        tvTodayDdCount.setText(getString(R.string.task_today_dd_count, String.valueOf(todayDingDang)));
        btnSign = (Button) findViewById(R.id.btn_sign);
        btnSignOk = (Button) findViewById(R.id.btn_sign_ok);
        btnSign.setVisibility(View.GONE);
        btnSignOk.setVisibility(View.GONE);
        ivRightQa = (ImageView) findViewById(R.id.iv_right_qa);
        tvRightQa = (TextView) findViewById(R.id.tv_right_qa);
        ivRightQa.setVisibility(View.GONE);
        tvRightQa.setVisibility(View.GONE);
        ivRightShare = (ImageView) findViewById(R.id.iv_right_share);
        tvRightShare = (TextView) findViewById(R.id.tv_right_share);
        ivRightShare.setVisibility(View.GONE);
        tvRightShare.setVisibility(View.GONE);
        ivRightInvite = (ImageView) findViewById(R.id.iv_right_invite);
        tvRightInvite = (TextView) findViewById(R.id.tv_right_invite);
        ivRightInvite.setVisibility(View.GONE);
        tvRightInvite.setVisibility(View.GONE);
        ivRightDoctorAuth = (ImageView) findViewById(R.id.iv_right_doctorAuth);
        tvRightDoctorAuth = (TextView) findViewById(R.id.tv_right_doctorAuth);
        ivRightDoctorAuth.setVisibility(View.GONE);
        tvRightDoctorAuth.setVisibility(View.GONE);
        ivRightReplenishInfo = (ImageView) findViewById(R.id.iv_right_replenishInfo);
        tvRightReplenishInfo = (TextView) findViewById(R.id.tv_right_replenishInfo);
        ivRightReplenishInfo.setVisibility(View.GONE);
        tvRightReplenishInfo.setVisibility(View.GONE);
        ivRightBindingWeChat = (ImageView) findViewById(R.id.iv_right_bindingWeChat);
        tvRightBindingWeChat = (TextView) findViewById(R.id.tv_right_bindingWeChat);
        ivRightBindingWeChat.setVisibility(View.GONE);
        tvRightBindingWeChat.setVisibility(View.GONE);

        btnSign.setOnClickListener(this);
        findViewById(R.id.rl_qa).setOnClickListener(this);
        findViewById(R.id.rl_share).setOnClickListener(this);
        findViewById(R.id.rl_invite).setOnClickListener(this);
        findViewById(R.id.rl_doctorAuth).setOnClickListener(this);
        findViewById(R.id.rl_replenishInfo).setOnClickListener(this);
        findViewById(R.id.rl_bindingWeChat).setOnClickListener(this);
        findViewById(R.id.ll_exchange_gift).setOnClickListener(this);
    }

    /**
     * Reloading on every resume means coming back from a task screen shows fresh statuses, and it
     * also replaces the counters raised locally after a sign-in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadTaskCenter();
    }

    private void loadTaskCenter() {
        // The call is stored in taskCall before it is queued so onStop can cancel it.
        taskCall = ApiClient.createAccountService(ApiConfig.getAccountBaseUrl()).getTaskCenter(RequestParams.create());
        new ApiClient<JsonObject>().enqueue(taskCall, new ApiClient.ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(Response<JsonObject> response) {
                JsonObject resp = response.body();
                if (resp != null) {
                    if (resp.isJsonObject() && resp.getAsJsonObject() != null) {
                        JsonElement e = resp.getAsJsonObject().get("results");
                        // Nothing on screen changes unless the body has a "results" object.
                        if (e != null && e.isJsonObject()) {
                            JsonObject results = e.getAsJsonObject();
                            // updateDingDangCount ignores a missing field, so the shown total
                            // stays as it was.
                            JsonElement dingDangCount = results.get("dingDangCount");
                            updateDingDangCount(dingDangCount);

                            JsonElement dingDangToday = results.get("dingDangToday");
                            if (dingDangToday != null) {
                                todayDingDang = dingDangToday.getAsInt();
                                tvTodayDdCount.setText(getString(R.string.task_today_dd_count,
                                        String.valueOf(todayDingDang)));
                            }
                            // Each task key maps to one view pair; a missing key reaches
                            // updateStatusView as null, which shows the left view. For example
                            // {"sign_in":{"status":2}} hides btnSign and shows btnSignOk.
                            JsonElement signIn = results.get("sign_in");
                            updateStatusView(signIn, btnSign, btnSignOk);
                            JsonElement qa = results.get("drug_question");
                            updateStatusView(qa, ivRightQa, tvRightQa);

                            JsonElement share = results.get("drug_exp_share");
                            updateStatusView(share, ivRightShare, tvRightShare);

                            JsonElement invite = results.get("invite");
                            updateStatusView(invite, ivRightInvite, tvRightInvite);

                            JsonElement authDoctor = results.get("doc_check");
                            updateStatusView(authDoctor, ivRightDoctorAuth, tvRightDoctorAuth);

                            JsonElement replenishInfo = results.get("profile");
                            updateStatusView(replenishInfo, ivRightReplenishInfo, tvRightReplenishInfo);

                            JsonElement weChat = results.get("weixin");
                            updateStatusView(weChat, ivRightBindingWeChat, tvRightBindingWeChat);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                ToastUtil.showError(context);
            }
        });
    }

    // status 2 shows the right view, anything else the left one
    private void updateStatusView(JsonElement e, View leftView, View rightView) {
        // Default used when the element is missing, is not an object, or has no readable "status".
        int status = 1;
        if (e != null && e.isJsonObject() && e.getAsJsonObject() != null) {
            // A missing "status" makes get return null, and a non-numeric one makes getAsInt
            // throw; the catch turns both into the default of 1.
            try {
                status = e.getAsJsonObject().get("status").getAsInt();
            } catch (Exception ex) {
                //ignore
            }
        }

        if (status == 2) {
            leftView.setVisibility(View.GONE);
            rightView.setVisibility(View.VISIBLE);
        } else {
            rightView.setVisibility(View.GONE);
            leftView.setVisibility(View.VISIBLE);
        }
    }

    // the more digits, the smaller the text
    private void updateDingDangCount(JsonElement e) {
        // A null element leaves both the stored count and the current text size unchanged.
        if (e != null) {
            dingDangCount = e.getAsInt();
            if (dingDangCount > 0) {
                // Digit count picks the text size in sp: for example 12345 has 5 digits and gets
                // 32, 1234567 gets 22, and 8 or more digits get 20.
                int i = String.valueOf(dingDangCount).length();
                tvDdCount.setText(String.valueOf(dingDangCount));
                switch (i) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        tvDdCount.setTextSize(40);
                        break;
                    case 5:
                        tvDdCount.setTextSize(32);
                        break;
                    case 6:
                        tvDdCount.setTextSize(26);
                        break;
                    case 7:
                        tvDdCount.setTextSize(22);
                        break;
                    default:
                        tvDdCount.setTextSize(20);
                        break;
                }
            } else {
                // Zero or negative counts skip the digit rule and use the full size of 40.
                tvDdCount.setText(String.valueOf(dingDangCount));
                tvDdCount.setTextSize(40);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch matches one of the ids registered in initViews.
        switch (v.getId()) {
            case R.id.ll_exchange_gift:
                AnalyticsUtil.trackEvent(context, "my_account", "click_dingdang");
                Intent exchangeIntent = new Intent(context, WebActivity.class);
                exchangeIntent.putExtra("chg_stt_clr", true);
                // The exchange page URL carries the app code and is nested, after
                // RequestParams.encode, as the done value of the login URL; the result is then
                // passed through ApiConfig.wrapUrl.
                String done = getString(R.string.ding_dang_pu_url) + "?ac=" + MyApplication.appCode;
                String url = getString(R.string.ding_dang_pu_login) + "?done=" + RequestParams.encode(done);
                exchangeIntent.putExtra("url", ApiConfig.wrapUrl(url));
                exchangeIntent.putExtra("title", "丁当兑换");
                startActivity(exchangeIntent);
                break;
            case R.id.btn_sign:
                // Disabling first stops repeat taps from queueing a second sign-in; only
                // showSignError turns the button back on, and after a success it stays disabled
                // and hidden.
                btnSign.setClickable(false);
                btnSign.setEnabled(false);
                requestSign();
                break;
            case R.id.rl_qa:
                // The article id comes from app config; a value of zero or less makes the tap do
                // nothing.
                int id = MyApplication.config.getQaArticleId();
                if (id > 0) {
                    Intent intent = ArticleDetailActivity.createIntent(context, id, "task_center");
                    intent.putExtra("chg_stt_clr", true);
                    startActivity(intent);
                }
                break;
            case R.id.rl_share:
                int red_id = MyApplication.config.getShareArticleId();
                if (red_id > 0) {
                    Intent redIntent = ArticleDetailActivity.createIntent(context, red_id, "task_center");
                    redIntent.putExtra("chg_stt_clr", true);
                    startActivity(redIntent);
                }
                break;
            case R.id.rl_invite:
                AnalyticsUtil.trackEvent(context, "my_account", "click_invite_friend_earn_ding_dang");
                startActivity(InvitePrepareActivity.createIntent(context));
                break;
            case R.id.rl_doctorAuth:
                Intent phyAuthIntent = new Intent(context, PhysicianAuthActivity.class);
                phyAuthIntent.putExtra("chg_stt_clr", true);
                phyAuthIntent.putExtra("url", getString(R.string.url_phy_auth));
                startActivity(phyAuthIntent);
                break;
            case R.id.rl_replenishInfo:
                AnalyticsUtil.trackEvent(context, "my_account", "click_user_profile");
                Intent personalInfoIntent = new Intent(context, WebActivity.class);
                personalInfoIntent.putExtra("chg_stt_clr", true);
                personalInfoIntent.putExtra("url",
                        ApiConfig.wrapUrl(ApiConfig.getProfileUrl()));
                personalInfoIntent.putExtra("title", "账号设置");
                startActivity(personalInfoIntent);
                break;
            case R.id.rl_bindingWeChat:
                FontScaleUtil.bindWeChat(context, "", "");
                break;
            default:
                break;
        }
    }

    private void requestSign() {
        // This request uses Retrofit's own enqueue instead of the ApiClient wrapper, so HTTP
        // status and body are checked here.
        signCall = ApiClient.createAccountService(ApiConfig.getAccountBaseUrl()).signIn(RequestParams.create());
        signCall.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    JsonElement success = null;
                    JsonElement results;
                    if (jsonObject != null) {
                        success = jsonObject.get("success");
                        results = jsonObject.get("results");
                    } else {
                        results = null;
                    }
                    // Success needs both a "results" element and a "success" element that reads as
                    // true; anything else counts as a failure.
                    if (results != null && success != null && success.getAsBoolean()) {
                        btnSign.setVisibility(View.GONE);
                        btnSignOk.setVisibility(View.VISIBLE);
                        // The fragment is added under this activity's TAG.
                        FragmentUtil.showFragment(TaskCenterActivity.this, new SignInSuccessFragment(), TAG);
                        JsonElement dingDangAdd = null;
                        // When "results" is not an object, dingDangAdd stays null and the counters
                        // are left alone.
                        if (results.isJsonObject() && results.getAsJsonObject() != null) {
                            dingDangAdd = results.getAsJsonObject().get("dingDangAdd");
                        }

                        // The local counters move by the "dingDangAdd" amount when it is positive.
                        // The next onResume overwrites them with server values.
                        if (dingDangAdd != null && dingDangAdd.getAsInt() > 0) {
                            int add = dingDangAdd.getAsInt();
                            dingDangCount += add;
                            todayDingDang += add;
                            tvDdCount.setText(String.valueOf(dingDangCount));
                            tvTodayDdCount.setText(getString(R.string.task_today_dd_count,
                                    String.valueOf(todayDingDang)));
                        }
                    } else {
                        showSignError();
                    }
                } else {
                    showSignError();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showSignError();
            }
        });
    }

    /**
     * Shared by all three failure paths (HTTP error, a body that does not report success, network
     * failure); it undoes the disabling done in onClick and shows a retry toast.
     */
    private void showSignError() {
        btnSign.setClickable(true);
        btnSign.setEnabled(true);
        ToastUtil.show(context, "请稍后重试");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, TaskCenterActivity.class);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checking isCanceled skips cancelling a call that was already cancelled; requests are
        // dropped whenever the screen stops, and the next onResume starts a new task load.
        if (taskCall != null && !taskCall.isCanceled()) {
            taskCall.cancel();
        }
        if (signCall != null && !signCall.isCanceled()) {
            signCall.cancel();
        }
    }
}
