/*
 * Lets the user pick one of several accounts bound to the same WeChat identity and log in as it.
 * startForResult marks the first mostActive account as selected and passes the list, token and
 * openId as extras. onCreate shows the list through UserAdapter and loads the WeChat nickname into
 * the label. The next button logs in the chosen account with its username and ticket. If
 * completion is needed, SSOCompleteActivity is started with request code 304, and onActivityResult
 * forwards RESULT_OK from it.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.adapter.UserAdapter;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.SSOWechatService;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.model.SSODXYUserBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.widget.DXYLabelView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 选择多账号
 */
public class SSOWechatSelectUserActivity extends SSOBaseActivity {

    /**
     * Used here only to fetch the WeChat nickname; the login itself goes by the chosen account's
     * ticket.
     */
    private String accessToken;
    private String openId;

    private UserAdapter adapter;
    private DXYLabelView labelView;

    public static void startForResult(Activity activity, int requestCode, String accessToken, String openId,
                                      ArrayList<SSODXYUserBean> userList) {

        Intent intent = new Intent(activity, SSOWechatSelectUserActivity.class);

        // Only the first mostActive entry is marked, since break stops the scan; with no
        // mostActive entry nothing is preselected. The flag is set before the list is parcelled,
        // so it travels in the intent.
        if (userList != null) {
            for (SSODXYUserBean user : userList) {
                if (user.mostActive) {
                    user.selected = true;
                    break;
                }
            }
        }

        intent.putParcelableArrayListExtra("userList", userList);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("openId", openId);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_wechat_select_user);

        ArrayList<SSODXYUserBean> userList = getIntent().getParcelableArrayListExtra("userList");
        accessToken = getIntent().getStringExtra("accessToken");
        openId = getIntent().getStringExtra("openId");

        RecyclerView recyclerView = (RecyclerView) findViewById(Res.IdRes.recyclerView);
        labelView = (DXYLabelView) findViewById(Res.IdRes.label);
        // The label starts empty and stays empty unless the nickname lookup succeeds.
        labelView.setColorText("");

        adapter = new UserAdapter(userList);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The selection lives in the adapter, so the button reads it at click time rather than
        // tracking clicks here.
        findViewById(Res.IdRes.phone_step2_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSODXYUserBean user = adapter.getSelectedUser();
                // With nothing selected the user is asked to choose and the screen stays open.
                if (user != null) {
                    bindSelectedUser(SSOWechatSelectUserActivity.this, user.username, user.ticket);
                } else {
                    ToastUtils.showShortToast(SSOWechatSelectUserActivity.this, "请选择");
                }
            }
        });

        loadNickname(this);
    }

    /**
     * Failures and null bodies are ignored on purpose; the screen works without the nickname.
     */
    private void loadNickname(Context context) {
        SSOWechatService.getInstance()
                .getWechatApi()
                .getUserInfo(accessToken, openId)
                .enqueue(new Callback<WechatUserInfoBean>() {
                    @Override
                    public void onResponse(Call<WechatUserInfoBean> call, Response<WechatUserInfoBean> response) {
                        if (response.isSuccessful()) {
                            WechatUserInfoBean userInfo = response.body();
                            if (userInfo != null) {
                                labelView.setColorText(userInfo.nickname);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<WechatUserInfoBean> call, Throwable t) {

                    }
                });

    }


    /**
     * Logs in as the chosen account via loginWithTicket. Unlike the WeChat calls, it uses
     * createAccountApi without the token and openId params. The reply is handled like
     * loginWithWechat in the login activity.
     */
    private void bindSelectedUser(final Context context, String username, String ticket) {
        // loading
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);

        String token = DeviceInfo.getDeviceId(context);
        String deviceId = DeviceInfo.getDeviceIdOrEmpty(context);

        ApiFactory.createAccountApi(context)
                .loginWithTicket(username, ticket, token, deviceId)
                .enqueue(new Callback<SSOUserBean>() {
                    @Override
                    public void onResponse(Call<SSOUserBean> call, Response<SSOUserBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);

                        if (response.isSuccessful()) {
                            SSOUserBean person = response.body();
                            if (person != null) {
                                if (person.success) {
                                    // A non-empty tempToken saves the user and then opens
                                    // SSOCompleteActivity with 304, leaving this screen open until
                                    // it returns.
                                    if (!TextUtils.isEmpty(person.tempToken)) {
                                        // 保存用户
                                        UserSession.getInstance(context).saveUser(person);
                                        // 资料补全
                                        SSOCompleteActivity.start(SSOWechatSelectUserActivity.this, 304,
                                                person.tempToken);
                                    } else {
                                        // save user data
                                        UserSession.getInstance(context).saveUser(person);
                                        // success 直接登录
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                } else {
                                    // Each failure finishes without setResult, so the caller
                                    // receives RESULT_CANCELED and ends its own flow.
                                    ToastUtils.showSuccessToast(context, person.message);
                                    finish();
                                }
                            } else {
                                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                                finish();
                            }
                        } else {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOUserBean> call, Throwable t) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        finish();
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 304 must match the request code given to SSOCompleteActivity.start above; only RESULT_OK
        // is forwarded, and any other result just finishes.
        if (requestCode == 304) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }
}
