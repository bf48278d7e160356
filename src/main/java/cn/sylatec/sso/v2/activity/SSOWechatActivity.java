/*
 * WeChat sign-in screen with two tabs, one to log in and one to bind a phone. It receives a WeChat
 * access token and open id, fetches the user's profile asynchronously, and only then builds a
 * pager adapter from the result and links the tabs to the pager. Both tab fragments are created
 * from the same token, open id and profile.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.api.WechatApi;
import cn.sylatec.sso.v2.fragment.WechatBindFragment;
import cn.sylatec.sso.v2.fragment.WechatLoginFragment;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.ToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 微信登录流程页面, 包含一个登录一个绑定手机的子页面
 *
 */

public class SSOWechatActivity extends SSOBaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Kept on the activity because the inner adapter's getItem reads them when it builds each
     * page.
     */
    private String accessToken;
    private String openId;

    public static void start(Context context, String accessToken, String openId) {
        Intent intent = new Intent(context, SSOWechatActivity.class);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("openId", openId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_activity_wechat);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        accessToken = getIntent().getStringExtra("accessToken");
        openId = getIntent().getStringExtra("openId");

        // The pager has no adapter, and the tabs are empty, until the user-info request succeeds; a
        // network failure shows the network error and closes the screen.
        loadUserInfo();
    }

    private void loadUserInfo() {
        WechatApi.getService(this)
                .getUserInfo(accessToken, openId)
                .enqueue(new Callback<WechatUserInfoBean>() {
                    @Override
                    public void onResponse(Call<WechatUserInfoBean> call, Response<WechatUserInfoBean> response) {
                        // Only the HTTP status is checked; the body is passed to the adapter as
                        // is.
                        if (response.isSuccessful()) {
                            WechatUserInfoBean userInfo = response.body();

                            WechatPagerAdapter adapter = new WechatPagerAdapter(getSupportFragmentManager(), userInfo);
                            viewPager.setAdapter(adapter);
                            // setupWithViewPager builds the tabs from the adapter's count and page
                            // titles, so it must run after setAdapter.
                            tabLayout.setupWithViewPager(viewPager);
                        }
                    }

                    @Override
                    public void onFailure(Call<WechatUserInfoBean> call, Throwable t) {
                        // A failed request shows the network error text and then closes the
                        // screen.
                        ToastUtils.showSuccessToastRes(SSOWechatActivity.this, R.string.sso_error_network);
                        finish();
                    }
                });
    }

    /**
     * 微信登录流程的ViewPager的适配器
     * <p/>
     * 创建登录页和绑定页
     */
    private class WechatPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The same profile object is handed to both pages.
         */
        private WechatUserInfoBean userInfo;

        WechatPagerAdapter(FragmentManager fm, WechatUserInfoBean userInfo) {
            super(fm);
            this.userInfo = userInfo;
        }

        /**
         * Returns a new fragment on each call; the state adapter may destroy and recreate pages,
         * and each time they are rebuilt from the activity's token and open id plus this profile.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = WechatLoginFragment.newInstance(accessToken, openId, userInfo);
                    break;
                case 1:
                    f = WechatBindFragment.newInstance(accessToken, openId, userInfo);
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the positions 0 and 1 that getItem and getPageTitle handle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.sso_wechat_tab_1);
                    break;
                case 1:
                    title = getString(R.string.sso_wechat_tab_2);
                    break;
            }
            return title;
        }
    }
}
