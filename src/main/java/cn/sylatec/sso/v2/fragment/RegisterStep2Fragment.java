/*
 * Ends registration with two chained calls. The verify call gets phone, code and key, and its
 * message goes on to the register call together with the password. A successful register answer is
 * saved to UserSession, a sticky RegisterSuccessEvent is posted, and the activity ends with
 * RESULT_OK.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.AuthCalls;
import cn.sylatec.sso.v2.api.request.PhoneRegRequest;
import cn.sylatec.sso.v2.event.RegisterSuccessEvent;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSORegBean;

import org.greenrobot.eventbus.EventBus;

/**
 * Registration, step 2: the code is checked, then the account is made with the password and saved
 * to the session.
 */
public class RegisterStep2Fragment extends PhoneStepFragment {

    /**
     * Null until a resend succeeds; key() prefers this field over the argument.
     */
    private String key;

    public static RegisterStep2Fragment newInstance(String phone, String key) {
        RegisterStep2Fragment fragment = new RegisterStep2Fragment();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String phone() {
        // Reads the arguments set by newInstance.
        return getArguments().getString("phone");
    }

    @Override
    protected boolean needsPassword() {
        return true;
    }

    private String key() {
        // The newest key wins: with "k1" in the arguments and a resend answering "k2", the verify
        // call gets "k2".
        return key != null ? key : getArguments().getString("key");
    }

    @Override
    protected void sendCode() {
        final Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneRegRequest(fragmentManager, context, PhoneRegRequest.buildParams(phone()))
                .execute(new StepCallback<SSOBaseBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOBaseBean bean) {
                        // The new key replaces the old one, so a resent code is checked against
                        // its own key.
                        key = bean.message;
                    }

                    @Override
                    void onNotDone() {
                        phoneCodeView.stopCountDown();
                    }
                });
    }

    @Override
    protected void onSubmit(String code, final String password) {
        final Context context = getContext();
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_registering), fragmentManager);
        // Verification comes first, and only a successful answer leads to the register call.
        AuthCalls.createVerifyCall(context, phone(), code, key())
                .enqueue(new StepCallback<SSOBaseBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOBaseBean bean) {
                        // StepCallback dismissed the dialog before calling onDone, so it is shown
                        // again for the second call.
                        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_registering), fragmentManager);
                        // The register call gets the verify answer's message, not the typed code.
                        AuthCalls.createRegisterCall(context, phone(), bean.message, password)
                                .enqueue(new StepCallback<SSORegBean>(context, fragmentManager) {
                                    @Override
                                    void onDone(SSORegBean reg) {
                                        UserSession.getInstance(context).saveRegistration(reg);
                                        // The event is posted sticky, so a subscriber that
                                        // registers after this page has closed still receives it.
                                        EventBus.getDefault().postSticky(new RegisterSuccessEvent());
                                        finishActivity();
                                    }
                                }.asCallback());
                    }
                }.asCallback());
    }
}
