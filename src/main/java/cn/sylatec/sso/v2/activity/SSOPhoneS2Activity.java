/*
 * Hosts the second step of the same three phone flows, using the same 0/1/2 "from" code as the
 * first step. Each starter packs only what its step needs. Registration passes the phone and a
 * key, password reset passes a username and the phone, and completion adds the temporary token.
 * onCreate sets the title from the code, then fills the content area with a PhoneStepFragment
 * subclass built from those extras.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.fragment.CompletePhoneStep2Fragment;
import cn.sylatec.sso.v2.fragment.PhoneStepFragment;
import cn.sylatec.sso.v2.fragment.RegisterStep2Fragment;
import cn.sylatec.sso.v2.fragment.ResetPasswordStep2Fragment;

/**
 * 用于注册流程、重置密码流程、补填手机号流程的, 第二步
 *
 */

public class SSOPhoneS2Activity extends SSOBaseActivity {

    // PROGMARK 注册流程的第二步
    public static void startRegisterStep2(Context context, String mobile, String key) {
        Intent i = new Intent(context, SSOPhoneS2Activity.class);
        i.putExtra("from", 0);
        i.putExtra("phone", mobile);
        // The key is stored under "phoneLongCode", and createFragment reads it back under the same
        // name for the registration case, so the two strings must stay equal.
        i.putExtra("phoneLongCode", key);
        context.startActivity(i);
    }

    // PROGMARK 重置密码流程的第二步
    public static void startResetPasswordStep2(Context context, String username, String mobile) {
        Intent i = new Intent(context, SSOPhoneS2Activity.class);
        i.putExtra("from", 1);
        i.putExtra("username", username);
        i.putExtra("phone", mobile);
        context.startActivity(i);
    }

    // PROGMARK 补填手机号流程的第二步
    public static void startCompletePhoneStep2(Context context, String username, String mobile, String tempToken) {
        Intent i = new Intent(context, SSOPhoneS2Activity.class);
        i.putExtra("from", 2);
        i.putExtra("username", username);
        i.putExtra("phone", mobile);
        i.putExtra("tempToken", tempToken);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing code defaults to 0, the registration step.
        int from = getIntent().getIntExtra("from", 0);
        switch (from) {
            case 0:
                setTitle(R.string.sso_register_title);
                break;
            case 1:
                setTitle(R.string.sso_title_reset_pwd);
                break;
            case 2:
                setTitle(R.string.sso_title_complete_phone);
                break;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, createFragment(from)).commitAllowingStateLoss();
    }

    private Fragment createFragment(int from) {
        // Phone and username are read once for every case; the registration starter never sets
        // "username", so it is null there, but that case does not use it.
        String phone = getIntent().getStringExtra("phone");
        String username = getIntent().getStringExtra("username");

        // Declared as PhoneStepFragment, so every case must build one of its subclasses.
        PhoneStepFragment f = null;
        switch (from) {
            case 0:
                // 注册流程
                f = RegisterStep2Fragment.newInstance(phone, getIntent().getStringExtra("phoneLongCode"));
                break;
            case 1:
                // 重置密码流程
                f = ResetPasswordStep2Fragment.newInstance(username, phone);
                break;
            case 2:
                // 补填手机号流程
                f = CompletePhoneStep2Fragment.newInstance(username, phone, getIntent().getStringExtra("tempToken"));
                break;
        }
        return f;
    }
}
