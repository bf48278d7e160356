/*
 * Runs the final registration step: it takes the phone and key from the launching intent, collects
 * a password and sends all three through the register call. A successful response is passed to
 * UserSession, and the activity finishes with RESULT_OK, which SSORegActivity uses to close its
 * own screen. Failures keep the user here with a toast. The submit button follows password
 * validity as the user types, and the keyboard Done action goes through the same submit checks.
 */
package cn.sylatec.sso.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.AuthCalls;
import cn.sylatec.sso.v2.listener.SimpleTextWatcher;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.sso.v2.model.SSORegBean;
import cn.sylatec.sso.v2.util.Statistics;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYLabelView;
import cn.sylatec.sso.v2.widget.PasswordView;

import retrofit2.Call;
import retrofit2.Response;

public class SSORegSubmitActivity extends SSOBaseActivity {

    private PasswordView passwordView;
    private Button submitButton;

    /**
     * Key from the caller, taken either from the code check response or from the uplink result,
     * and sent unchanged with the password.
     */
    private String key;
    private String phone;

    /**
     * The from value selects the tips wording: 1 gives the login text and any other value gives
     * the registration text. SSORegActivity passes 2.
     */
    public static void start(Activity activity, int requestCode, int from, String phone, String key) {
        Intent intent = new Intent(activity, SSORegSubmitActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("phone", phone);
        intent.putExtra("key", key);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutIds.sso_activity_reg_submit);

        // A missing from extra defaults to 1, the login wording.
        int from = getIntent().getIntExtra("from", 1);
        phone = getIntent().getStringExtra("phone");
        key = getIntent().getStringExtra("key");

        // update tips view
        DXYLabelView tipsView = (DXYLabelView) findViewById(Res.IdRes.dxy_label_view);

        if (from == 1) {
            tipsView.setLabel(Res.StringIds.sso_reg_phone_tips_login, phone);
        } else {
            tipsView.setLabel(Res.StringIds.sso_reg_phone_tips_reg, phone);
        }

        passwordView = (PasswordView) findViewById(Res.IdRes.password);
        passwordView.setRegisterMode();
        TextView errorTips = (TextView) findViewById(Res.IdRes.error_tips);

        passwordView.setErrorTipView(errorTips, true);
        submitButton = (Button) findViewById(Res.IdRes.phone_step3_submit);

        passwordView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // The enabled state tracks validity live; deleting characters until the password
                // no longer passes isValidPassword disables the button again.
                submitButton.setEnabled(ValidateUtils.isValidPassword(s.toString()));
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * The password is validated again because the Done key reaches this method even while the
     * button is disabled.
     */
    private void submit() {
        final String password = passwordView.getPassword();
        if (!ValidateUtils.isValidPassword(password)) {
            passwordView.showPasswordError();
            return;
        }
        registerAccount(this, password);
        Statistics.sendStatistics(this, Statistics.clickMobileSubmit, Statistics.pageMobileRegistered);
    }

    /**
     * HTTP errors and null bodies show the network error, and a failed registration shows the
     * server message. In every case the loading dialog is dismissed first.
     */
    private void registerAccount(final Context context, String password) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingDialogFragment.showLoading(context.getString(Res.StringIds.sso_msg_registering), fragmentManager);

        Call<SSORegBean> regCall = AuthCalls.createRegisterCall(context, phone, key, password);

        regCall.enqueue(new retrofit2.Callback<SSORegBean>() {
            @Override
            public void onResponse(Call<SSORegBean> call, Response<SSORegBean> response) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                if (response.isSuccessful()) {
                    SSORegBean regBean = response.body();
                    if (regBean != null) {
                        if (regBean.success) {
                            // The registration bean is handed to UserSession before the OK result
                            // is set and the screen finishes.
                            UserSession.getInstance(context).saveRegistration(regBean);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showSuccessToast(context, regBean.message);
                        }
                    } else {
                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                    }
                } else {
                    ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                }
            }

            @Override
            public void onFailure(Call<SSORegBean> call, Throwable t) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
            }
        });
    }

}
