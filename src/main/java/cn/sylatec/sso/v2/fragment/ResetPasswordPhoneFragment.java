/*
 * Takes an account and asks the server where its password reset can go. An answer with a phone
 * opens the code step with the answer's username and phone. An answer with only an e-mail opens
 * the e-mail page. An answer with neither shows the network error toast.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.SSOPhoneS2Activity;
import cn.sylatec.sso.v2.activity.SSOPwdEmailActivity;
import cn.sylatec.sso.v2.api.request.PasswordRequest;
import cn.sylatec.sso.v2.model.SSOPasswordBean;
import cn.sylatec.sso.v2.util.ToastUtils;

/**
 * Password reset, step 1: the account names where the reset goes, its phone (step 2 with a code)
 * or else its e-mail.
 */
public class ResetPasswordPhoneFragment extends PhoneInputFragment {

    public static ResetPasswordPhoneFragment newInstance() {
        return new ResetPasswordPhoneFragment();
    }

    @Override
    protected int hintRes() {
        return R.string.sso_hint_account;
    }

    @Override
    protected void onNext(String account) {
        // Only emptiness is checked here; any non-empty trimmed text goes to the server.
        if (TextUtils.isEmpty(account)) {
            LoginHelper.showError(errorTips, R.string.sso_msg_error_username);
            return;
        }
        final Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_loading), fragmentManager);
        new PasswordRequest(fragmentManager, context, PasswordRequest.buildParams(account))
                .execute(new StepCallback<SSOPasswordBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOPasswordBean bean) {
                        // The phone is chosen first, so an answer with both a phone and an e-mail
                        // leads to the code step.
                        if (!TextUtils.isEmpty(bean.phone)) {
                            // Step 2 gets the username from the answer, not the text the user
                            // typed.
                            SSOPhoneS2Activity.startResetPasswordStep2(context, bean.username, bean.phone);
                        } else if (!TextUtils.isEmpty(bean.email) && getActivity() != null) {
                            SSOPwdEmailActivity.start(getActivity(), 403, bean.email);
                        } else {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        }
                    }
                });
    }
}
