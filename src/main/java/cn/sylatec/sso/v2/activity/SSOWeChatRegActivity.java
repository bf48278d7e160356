/*
 * Hosts the registration or binding step for a WeChat identity with no account yet. startForResult
 * passes the access token and openId as extras, and onCreate reads them before loadUserInfo
 * fetches the WeChat profile. When that call returns, successful or not, WechatRegFragment or
 * WechatBindFragment is placed in the container depending on DeviceInfo.isAspirinApp.
 * showFragment, the FragmentSwitchListener entry point, swaps between the two using the same
 * token, openId and profile.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.SSOWechatService;
import cn.sylatec.sso.v2.fragment.WechatBindFragment;
import cn.sylatec.sso.v2.fragment.WechatRegFragment;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SSOWeChatRegActivity extends SSOBaseActivity implements FragmentSwitchListener {

    /**
     * Set once from the intent in onCreate and handed to whichever fragment is shown.
     */
    private String accessToken;
    private String openId;
    /**
     * Null until the profile call returns, and stays null when that call fails or returns an empty
     * body.
     */
    private WechatUserInfoBean userInfo;

    public static void startForResult(Activity activity, int requestCode, String accessToken, String openId) {
        Intent intent = new Intent(activity, SSOWeChatRegActivity.class);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("openId", openId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_wechat);

        accessToken = getIntent().getStringExtra("accessToken");
        openId = getIntent().getStringExtra("openId");

        // Nothing is shown in the container until this asynchronous call completes.
        loadUserInfo(this);
    }

    private void loadUserInfo(final Context context) {
        SSOWechatService.getInstance()
                .getWechatApi()
                .getUserInfo(accessToken, openId)
                .enqueue(new Callback<WechatUserInfoBean>() {
                    @Override
                    public void onResponse(Call<WechatUserInfoBean> call, Response<WechatUserInfoBean> response) {
                        // A successful reply shows a fragment. The body may still be null and
                        // is handed to the fragment as it is. An unsuccessful reply counts as a failure.
                        if (response.isSuccessful()) {
                            userInfo = response.body();

                            // fragState 0 selects the registration fragment; any other value
                            // selects the bind fragment.
                            if (DeviceInfo.isAspirinApp(context)) {
                                replaceFragment(0);
                            } else {
                                replaceFragment(1);
                            }
                        } else {
                            // Routes a non-2xx reply through onFailure with a null throwable,
                            // which that handler never reads.
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<WechatUserInfoBean> call, Throwable t) {
                        // Without a profile the fragment is still shown, with userInfo left null.
                        if (DeviceInfo.isAspirinApp(context)) {
                            replaceFragment(0);
                        } else {
                            replaceFragment(1);
                        }
                    }
                });
    }

    /**
     * Builds a new fragment on each call, so switching back and forth always hands over the
     * current fields.
     */
    private void replaceFragment(int fragState) {

        Fragment fragment;
        if (fragState == 0) {
            fragment = WechatRegFragment.newInstance(accessToken, openId, userInfo);
        } else {
            fragment = WechatBindFragment.newInstance(accessToken, openId, userInfo);
        }

        // commitAllowingStateLoss lets this run from a network callback that may arrive after the
        // activity state was saved, at the cost of the transaction being lost if that state is
        // restored.
        getSupportFragmentManager().beginTransaction().replace(Res.IdRes.container, fragment)
                .commitAllowingStateLoss();
    }


    @Override
    public void showFragment(int fragState) {
        replaceFragment(fragState);
    }
}
