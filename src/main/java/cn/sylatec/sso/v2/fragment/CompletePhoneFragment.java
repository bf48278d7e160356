/*
 * First step of adding a phone to an account: validates the number, requests a code with
 * PhoneCompleteRequest, then opens the second step with the same username, phone and temporary
 * token and closes its own activity. The temporary token comes from the arguments set by
 * newInstance; the username is the device's session id.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.SSOPhoneS2Activity;
import cn.sylatec.sso.v2.api.request.PhoneCompleteRequest;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ValidateUtils;

/**
 * Completing the phone of an account (named by its temporary token), step 1: the number gets a
 * code.
 */
public class CompletePhoneFragment extends PhoneInputFragment {

    public static CompletePhoneFragment newInstance(String tempToken) {
        CompletePhoneFragment fragment = new CompletePhoneFragment();
        Bundle args = new Bundle();
        args.putString("tempToken", tempToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int hintRes() {
        return R.string.sso_hint_phone;
    }

    @Override
    protected void onNext(final String phone) {
        // An invalid number shows the error and sends nothing.
        if (!ValidateUtils.isValidPhone(phone)) {
            LoginHelper.showError(errorTips, R.string.sso_msg_error_phone);
            return;
        }
        final Context context = getContext();
        // This value is sent as the username here and handed on to step 2, which sends it again,
        // so both steps use the same value.
        final String username = DeviceInfo.getSessionId(context);
        final String tempToken = getArguments().getString("tempToken");
        FragmentManager fragmentManager = getFragmentManager();
        // The dialog is shown before the request is built so that SSORequest.execute finds it and
        // links its cancel to the call.
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneCompleteRequest(fragmentManager, context, PhoneCompleteRequest.buildParams(phone, username, tempToken))
                .execute(new StepCallback<SSOBaseBean>(context, fragmentManager) {
                    @Override
                    void onDone(SSOBaseBean bean) {
                        SSOPhoneS2Activity.startCompletePhoneStep2(context, username, phone, tempToken);
                        // getActivity() is null once the fragment is detached; step 2 is still
                        // started from the context captured earlier.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
    }
}
