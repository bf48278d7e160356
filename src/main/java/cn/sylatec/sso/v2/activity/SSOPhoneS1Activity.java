/*
 * Starts the first phone-number step for three flows (registration, password reset and completing
 * a missing phone number), chosen by an integer "from" extra that the three static starters set to
 * 0, 1 or 2. onCreate reads that code to pick the title, then puts the matching fragment straight
 * into the window's content area, so no layout of its own is inflated. Only the completion flow
 * carries an extra value, a temporary token, which is handed on to its fragment.
 */
package cn.sylatec.sso.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.fragment.CompletePhoneFragment;
import cn.sylatec.sso.v2.fragment.RegisterPhoneFragment;
import cn.sylatec.sso.v2.fragment.ResetPasswordPhoneFragment;

/**
 * Step 1 页: 输入手机号，
 * 用于注册流程、重置密码流程、补填手机号流程
 *
 */

public class SSOPhoneS1Activity extends SSOBaseActivity {

    /**
     * 打开注册的流程
     *
     * @param context
     */
    public static void startRegister(Context context) {
        Intent i = new Intent(context, SSOPhoneS1Activity.class);
        // The "from" code is shared by onCreate and createFragment: 0 is registration, 1 is
        // password reset, 2 is phone completion.
        i.putExtra("from", 0);
        context.startActivity(i);
    }

    /**
     * 打开重置密码的流程
     *
     * @param context
     */
    public static void startResetPassword(Context context) {
        Intent i = new Intent(context, SSOPhoneS1Activity.class);
        i.putExtra("from", 1);
        context.startActivity(i);
    }

    /**
     * 打开补填手机号的流程
     *
     * @param context
     * @param tempToken
     */
    public static void startCompletePhone(Context context, String tempToken) {
        Intent i = new Intent(context, SSOPhoneS1Activity.class);
        i.putExtra("from", 2);
        i.putExtra("tempToken", tempToken);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without the extra falls back to 0, so it opens the registration flow.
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

        // Replacing android.R.id.content uses the activity's root content view as the container,
        // and commitAllowingStateLoss lets the commit go ahead even after the activity's state has
        // been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, createFragment(from)).commitAllowingStateLoss();
    }

    private Fragment createFragment(int from) {
        Fragment f = null;
        switch (from) {
            case 0:
                // 注册流程
                f = RegisterPhoneFragment.newInstance();
                break;
            case 1:
                // 重置密码流程
                f = ResetPasswordPhoneFragment.newInstance();
                break;
            case 2:
                // 补填手机号流程
                f = CompletePhoneFragment.newInstance(getIntent().getStringExtra("tempToken"));
                break;
        }
        return f;
    }
}
