/*
 * Opens SSO login as soon as it is created, then waits for the outcome as a sticky LoginEvent
 * through the EventBus registration that BaseActivity makes in onStart. On success it copies
 * session data into CommonApplication, starts ads and push binding, and finishes with RESULT_OK.
 * On a logout-type code it clears the stored user data and finishes without setting a result. Key
 * presses are swallowed meanwhile, so the screen closes only through these paths.
 */
package cn.sylatec.medicinehelper.common.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.gpush.PushHelper;
import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.LoginEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginTransferActivity extends BaseActivity {

    private String nextAction;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginTransferActivity.class);
        // The caller receives the outcome in onActivityResult under request code 123.
        activity.startActivityForResult(intent, 123);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_login_transfer);
        nextAction = getIntent().getStringExtra("next_action");
        startSsoLogin();
    }

    public void startSsoLogin() {
        SSOLoginActivity.start(mContext);
    }

    /**
     * Because delivery is sticky, an event posted while this screen was stopped still arrives once
     * it registers again in onStart. Code -1 is success, 1 is ignored, and any other code clears
     * the user data.
     */
    @Subscribe(sticky = true) public void onEvent(LoginEvent event) {
        if (event != null) {
            switch (event.code) {
                case -1:
                    // 推送
                    handleLoginSuccess();
                    break;
                case 1:
                    break;
                default:
                    // 退出登录
                    CommonApplication.userStore.clearAll();
                    UserSession.getInstance(getApplicationContext()).clear();
                    finish();
                    break;
            }
            // Removing the sticky event keeps it from being handled again on the next
            // registration.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    private void handleLoginSuccess() {
        // 登录成功后，后续动作放到这里
        UserSession session = UserSession.getInstance(mContext.getApplicationContext());
        // The session's username fills the user id, nickname and alternate id alike.
        CommonApplication.ssoAccessToken = session.getToken();
        CommonApplication.ssoUserId = session.getUsername();
        CommonApplication.ssoNickname = session.getUsername();
        CommonApplication.ssoAvatarUrl = session.getAvatarBigUrl();
        CommonApplication.ssoUserIdAlt = session.getUsername();
        AdManager.init(getApplicationContext());
        PushHelper.bindClient(this);
        // 直接设置结果，由 activity 处理
        setResult(RESULT_OK);
        finish();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // 加载页屏蔽物理返回键
        return true;
    }
}
