/*
 * Runs login by phone number and SMS code on one page. The code button checks the phone and asks
 * for a code, and the key in a successful answer is kept in codeKey. The login button checks both
 * fields and sends phone, code and key. LoginHelper then turns the answer into a saved session,
 * the completion page or the end of the login. When the completion page comes back with RESULT_OK,
 * onActivityResult ends the login the same way.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.OnSwitchFragmentListener;
import cn.sylatec.sso.v2.api.request.PhoneCodeRequest;
import cn.sylatec.sso.v2.api.request.PhoneLoginRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

/**
 * Login with a phone number and the code sent to it by SMS.
 */
public class PhoneLoginFragment extends Fragment {

    /**
     * All three views are set in onCreateView, and every handler below reads them, so no handler
     * can run before the view exists.
     */
    private EditText phoneView;
    private PhoneCodeView phoneCodeView;
    private TextView errorTips;

    /**
     * The key of the last code sent (the send-code answer's message); it goes back with the code.
     */
    private String codeKey;

    public static PhoneLoginFragment newInstance() {
        return new PhoneLoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sso_fragment_phone_login, container, false);
        phoneView = (EditText) view.findViewById(Res.IdRes.phone);
        phoneCodeView = (PhoneCodeView) view.findViewById(Res.IdRes.phone_code);
        errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);

        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = getPhone();
                if (!ValidateUtils.isValidPhone(phone)) {
                    // The countdown starts on the tap itself, so a rejected phone stops it here,
                    // or it would run although no code was sent.
                    phoneCodeView.stopCountDown();
                    LoginHelper.showError(errorTips, R.string.sso_msg_error_phone);
                } else {
                    errorTips.setVisibility(View.INVISIBLE);
                    // The tip is cleared only when the phone passes, and the current context goes
                    // to the request and its callback.
                    sendCode(getContext(), phone);
                }
            }
        });
        view.findViewById(Res.IdRes.sso_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        view.findViewById(R.id.sso_switch_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch does something only when the host activity implements
                // OnSwitchFragmentListener; in any other activity the tap does nothing.
                if (getActivity() instanceof OnSwitchFragmentListener) {
                    ((OnSwitchFragmentListener) getActivity()).onSwitchFragment(1);
                }
            }
        });
        return view;
    }

    /**
     * The text is trimmed, so spaces typed around the number neither fail the check nor reach the
     * server.
     */
    private String getPhone() {
        return phoneView.getText().toString().trim();
    }

    /**
     * The phone is checked first, then the code; nothing is sent with a wrong field.
     */
    private void submit() {
        String phone = getPhone();
        if (!ValidateUtils.isValidPhone(phone)) {
            LoginHelper.showError(errorTips, R.string.sso_msg_error_phone);
            return;
        }
        String code = phoneCodeView.getPhoneCode();
        if (!ValidateUtils.isValidPhoneCode(code)) {
            LoginHelper.showError(errorTips, R.string.sso_msg_error_code);
            return;
        }
        // This step is reached only when both checks pass, and it clears any tip left by an
        // earlier attempt before the request goes out.
        errorTips.setVisibility(View.INVISIBLE);
        login(getContext(), phone, code);
    }

    /**
     * The countdown runs from the tap; every path without a sent code stops it.
     */
    private void sendCode(final Context context, String phone) {
        // One FragmentManager is captured and used both to show the loading dialog and, in the
        // callback, to dismiss it.
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneCodeRequest(fragmentManager, context, PhoneCodeRequest.buildParams(phone))
                .execute(LoginHelper.codeSentCallback(context, fragmentManager, phoneCodeView, new LoginHelper.CodeKeyReceiver() {
                    @Override
                    public void onCodeKey(String key) {
                        codeKey = key;
                    }
                }));
    }

    private void login(final Context context, String phone, String code) {
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_login), fragmentManager);
        // codeKey holds the key of the last successful code request on this page, and it is still
        // null if none has succeeded yet; it is sent as it stands.
        new PhoneLoginRequest(fragmentManager, context, PhoneLoginRequest.buildParams(phone, code, codeKey, null))
                .execute(new RequestCallback<SSOUserBean>() {
                    @Override
                    public void onSuccess(SSOUserBean bean) {
                        // The dialog is dismissed before the isAdded check, so it goes away even
                        // when the fragment has left its activity.
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // handleLoginResult needs the fragment's context and activity, so an
                        // answer that arrives after the fragment is detached is dropped.
                        if (isAdded()) {
                            LoginHelper.handleLoginResult(PhoneLoginFragment.this, bean);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // networkError dismisses the dialog as well as showing the toast.
                        LoginHelper.networkError(context, fragmentManager);
                    }

                    @Override
                    public void onCancel() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the completion page started by handleLoginResult with REQUEST_COMPLETE, coming back
        // with RESULT_OK, ends the login; any other result leaves this page open.
        if (requestCode == LoginHelper.REQUEST_COMPLETE && resultCode == android.app.Activity.RESULT_OK) {
            LoginHelper.loginSuccess(this);
        }
    }
}
