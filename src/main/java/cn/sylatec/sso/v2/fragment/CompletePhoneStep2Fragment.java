/*
 * Second step of adding a phone: sendCode resends the code through PhoneCompleteRequest, and
 * onSubmit sends phone, code, username and temporary token to completePhone. A successful answer
 * is stored in UserSession and the activity is finished. Every value comes from the arguments set
 * by newInstance, so the fragment keeps no state of its own.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.request.PhoneCompleteRequest;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOCompleteBean;

/**
 * Completing the phone, step 2: the code links the phone to the account, whose new token is saved.
 */
public class CompletePhoneStep2Fragment extends PhoneStepFragment {

    public static CompletePhoneStep2Fragment newInstance(String username, String phone, String tempToken) {
        CompletePhoneStep2Fragment fragment = new CompletePhoneStep2Fragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("phone", phone);
        args.putString("tempToken", tempToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String phone() {
        return getArguments().getString("phone");
    }

    @Override
    protected boolean needsPassword() {
        // Returns false; onSubmit passes null in the password slot of completePhone whatever
        // password it is given.
        return false;
    }

    @Override
    protected void sendCode() {
        Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneCompleteRequest(fragmentManager, context, PhoneCompleteRequest.buildParams(phone(),
                getArguments().getString("username"), getArguments().getString("tempToken")))
                .execute(new StepCallback<SSOBaseBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOBaseBean bean) {
                    }

                    @Override
                    void onNotDone() {
                        // When the resend does not succeed, the countdown is stopped.
                        phoneCodeView.stopCountDown();
                    }
                });
    }

    @Override
    protected void onSubmit(String code, String password) {
        final Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
        // Uses createAccountApi without params, unlike SSORequest, which passes its params to
        // createAccountApiWithParams; asCallback adapts StepCallback to a Retrofit callback.
        ApiFactory.createAccountApi(context)
                .completePhone(phone(), code, null, getArguments().getString("username"),
                        getArguments().getString("tempToken"))
                .enqueue(new StepCallback<SSOCompleteBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOCompleteBean bean) {
                        // The answer is saved before the activity finishes, so the session already
                        // holds the new token when the screen closes.
                        UserSession.getInstance(context).saveCompleteResult(bean);
                        finishActivity();
                    }
                }.asCallback());
    }
}
