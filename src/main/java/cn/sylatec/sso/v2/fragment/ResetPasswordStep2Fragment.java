/*
 * Resets a password through the phone with two chained calls. checkSmsCode sends the username, the
 * code and a device id and returns a token. resetPassword then sends that token, the code, the new
 * password twice and the same device id. On success a toast shows and the activity ends with
 * RESULT_OK.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.request.PasswordRequest;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOPasswordBean;
import cn.sylatec.sso.v2.model.SSOSmsBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;

/**
 * Password reset, step 2: the code sent to the account's phone is checked, and the token it gives
 * sets the new password.
 */
public class ResetPasswordStep2Fragment extends PhoneStepFragment {

    public static ResetPasswordStep2Fragment newInstance(String username, String phone) {
        ResetPasswordStep2Fragment fragment = new ResetPasswordStep2Fragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String phone() {
        return getArguments().getString("phone");
    }

    /**
     * The username from the arguments, not the phone, is what the resend and both reset calls
     * send.
     */
    private String username() {
        return getArguments().getString("username");
    }

    @Override
    protected boolean needsPassword() {
        return true;
    }

    @Override
    protected void sendCode() {
        Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        // A resend repeats the step-1 request for the same username.
        new PasswordRequest(fragmentManager, context, PasswordRequest.buildParams(username()))
                .execute(new StepCallback<SSOPasswordBean>(context, fragmentManager) {
                    // Nothing in the answer is kept, so a success needs no action here.
                    @Override
                    void onDone(SSOPasswordBean bean) {
                    }

                    @Override
                    void onNotDone() {
                        phoneCodeView.stopCountDown();
                    }
                });
    }

    @Override
    protected void onSubmit(final String code, final String password) {
        final Context context = getContext();
        final FragmentManager fragmentManager = getFragmentManager();
        // The device id is read once, so both calls send the same value.
        final String ac = DeviceInfo.getDeviceId(context);
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_resetpwd), fragmentManager);
        ApiFactory.createAccountApi(context).checkSmsCode(username(), code, ac)
                .enqueue(new StepCallback<SSOSmsBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOSmsBean sms) {
                        // StepCallback dismissed the dialog before calling onDone, so it is shown
                        // again for the reset call.
                        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_resetpwd), fragmentManager);
                        ApiFactory.createAccountApi(context)
                                .resetPassword(username(), sms.token, code, password, password, ac)
                                .enqueue(new StepCallback<SSOBaseBean>(context, fragmentManager) {
                                    @Override
                                    void onDone(SSOBaseBean bean) {
                                        ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_msg_resetpwd_success);
                                        finishActivity();
                                    }
                                }.asCallback());
                    }
                }.asCallback());
    }
}
