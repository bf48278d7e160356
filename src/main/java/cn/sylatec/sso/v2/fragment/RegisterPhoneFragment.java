/*
 * Checks the phone typed on the shared first page and asks the server for a registration code. On
 * success it opens step 2 with the phone and the answer's message as the code key, and then closes
 * this page. On any failure StepCallback shows the error and this page stays open.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.SSOPhoneS2Activity;
import cn.sylatec.sso.v2.api.request.PhoneRegRequest;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.util.ValidateUtils;

/**
 * Registration, step 1: the phone number gets a code; step 2 follows with the key of that code.
 */
public class RegisterPhoneFragment extends PhoneInputFragment {

    public static RegisterPhoneFragment newInstance() {
        return new RegisterPhoneFragment();
    }

    @Override
    protected int hintRes() {
        return R.string.sso_hint_phone;
    }

    @Override
    protected void onNext(final String phone) {
        // An invalid phone only shows the tip; no request is sent.
        if (!ValidateUtils.isValidPhone(phone)) {
            LoginHelper.showError(errorTips, R.string.sso_msg_error_phone);
            return;
        }
        final Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneRegRequest(fragmentManager, context, PhoneRegRequest.buildParams(phone))
                .execute(new StepCallback<SSOBaseBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOBaseBean bean) {
                        // onDone receives only a non-null answer with success set, so bean.message
                        // can be read without a null check.
                        SSOPhoneS2Activity.startRegisterStep2(context, phone, bean.message);
                        // Step 2 is started from the captured context, and this page finishes only
                        // if it is still attached.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
    }
}
