/*
 * Signs in with an account name and password: submit checks both fields, login shows the loading
 * dialog and sends the credentials with two device values, and the answer goes to LoginHelper,
 * which decides what follows. A result carrying REQUEST_COMPLETE and RESULT_OK finishes the login
 * through LoginHelper.loginSuccess. The switch link asks the host activity, if it implements
 * OnSwitchFragmentListener, for fragment 0; the forgot-password link opens SSOPwdActivity.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.OnSwitchFragmentListener;
import cn.sylatec.sso.v2.activity.SSOPwdActivity;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.AccountView;
import cn.sylatec.sso.v2.widget.PasswordView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login with an account name (user name, phone or e-mail) and password.
 */
public class LoginFragment extends Fragment {

    private AccountView accountView;
    private PasswordView passwordView;
    private TextView errorTips;

    public static LoginFragment newInstance() {
        return newInstance(false, false);
    }

    /**
     * The two flags go into the arguments under "bind_wechat" and "temporarily_login"; the
     * no-argument form sets both to false.
     */
    public static LoginFragment newInstance(boolean bindWechat, boolean temporarilyLogin) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("bind_wechat", bindWechat);
        args.putBoolean("temporarily_login", temporarilyLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sso_fragment_login, container, false);
        accountView = (AccountView) view.findViewById(Res.IdRes.account_view);
        passwordView = (PasswordView) view.findViewById(Res.IdRes.password);
        errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        // Both fields share one error tip view, which submit also uses for the empty-account
        // error.
        accountView.setErrorTipView(errorTips);
        passwordView.setErrorTipView(errorTips);

        view.findViewById(Res.IdRes.sso_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // The keyboard's Done action submits like the button; other editor actions return false so
        // their default handling remains.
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
        view.findViewById(R.id.sso_switch_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that does not implement the listener ignores the click.
                if (getActivity() instanceof OnSwitchFragmentListener) {
                    ((OnSwitchFragmentListener) getActivity()).onSwitchFragment(0);
                }
            }
        });
        view.findViewById(R.id.sso_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SSOPwdActivity.class));
            }
        });
        return view;
    }

    /**
     * The account is checked first, then the password; nothing is sent with a wrong field.
     */
    private void submit() {
        String account = accountView.getAccount();
        if (TextUtils.isEmpty(account)) {
            LoginHelper.showError(errorTips, Res.StringIds.sso_msg_error_username);
            return;
        }
        String password = passwordView.getPassword();
        // isPassword decides the accepted format; a failing password shows its error through the
        // password view rather than through errorTips.
        if (!ValidateUtils.isPassword(password)) {
            passwordView.showPasswordError();
            return;
        }
        login(getContext(), account, password);
    }

    private void login(final Context context, String account, String password) {
        final FragmentManager fragmentManager = getFragmentManager();
        // onResponse dismisses this dialog itself; onFailure leaves it to
        // LoginHelper.networkError.
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_login), fragmentManager);
        // These params go to createAccountApiWithParams, as SSORequest does with its own, while
        // login receives account and password again as call arguments; the two must hold the same
        // values.
        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("password", password);
        ApiFactory.createAccountApiWithParams(context, params)
                .login(account, password, DeviceInfo.getDeviceId(context), DeviceInfo.getDeviceIdOrEmpty(context))
                .enqueue(new Callback<SSOUserBean>() {
                    @Override
                    public void onResponse(Call<SSOUserBean> call, Response<SSOUserBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // The dialog is dismissed before the isAdded check, so it closes even when
                        // the fragment has left its activity; a detached fragment then ignores the
                        // answer.
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            // A successful response with an empty body passes null to
                            // handleLoginResult.
                            LoginHelper.handleLoginResult(LoginFragment.this, response.body());
                        } else {
                            // An HTTP error is reported the same way as a network failure.
                            LoginHelper.networkError(context, fragmentManager);
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOUserBean> call, Throwable t) {
                        // Runs without an isAdded check, unlike onResponse.
                        LoginHelper.networkError(context, fragmentManager);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result is ignored.
        if (requestCode == LoginHelper.REQUEST_COMPLETE && resultCode == android.app.Activity.RESULT_OK) {
            LoginHelper.loginSuccess(this);
        }
    }
}
