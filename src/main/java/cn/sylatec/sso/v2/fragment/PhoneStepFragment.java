/*
 * Builds the shared second page of the phone flows. It shows the phone from phone(), wires the
 * code button to the subclass's sendCode, and wires the next button to the checks that come before
 * onSubmit. The code and password views write to one tip view. A subclass ends its flow by calling
 * finishActivity.
 */
package cn.sylatec.sso.v2.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYLabelView;
import cn.sylatec.sso.v2.widget.PasswordView;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

/**
 * The second step of the phone flows: the code sent to the phone (which can be sent again) and,
 * where the flow sets one, a new password.
 */
public abstract class PhoneStepFragment extends Fragment {

    /**
     * Both views are set in onCreateView, and subclasses read phoneCodeView in their callbacks to
     * stop the countdown.
     */
    protected PhoneCodeView phoneCodeView;
    protected PasswordView passwordView;

    protected abstract String phone();

    protected abstract boolean needsPassword();

    /** Sends the code again; stop the countdown when it was not sent. */
    protected abstract void sendCode();

    protected abstract void onSubmit(String code, String password);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sso_fragment_phone_s2, container, false);
        ((DXYLabelView) view.findViewById(Res.IdRes.dxy_label_view)).setColorText(phone());
        TextView errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        phoneCodeView = (PhoneCodeView) view.findViewById(Res.IdRes.phone_code);
        phoneCodeView.setErrorTipView(errorTips, true);
        passwordView = (PasswordView) view.findViewById(Res.IdRes.password);
        passwordView.setErrorTipView(errorTips);
        // When needsPassword() is false the field is hidden and never checked, but its text still
        // goes to onSubmit.
        passwordView.setVisibility(needsPassword() ? View.VISIBLE : View.GONE);
        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        view.findViewById(Res.IdRes.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = phoneCodeView.getPhoneCode();
                // The code is checked first, so when both fields are wrong only the code error
                // shows.
                if (!ValidateUtils.isValidPhoneCode(code)) {
                    phoneCodeView.showCodeError();
                    return;
                }
                String password = passwordView.getPassword();
                // The password is checked only when the flow asks for one.
                if (needsPassword() && !ValidateUtils.isValidPassword(password)) {
                    passwordView.showPasswordError();
                    return;
                }
                onSubmit(code, password);
            }
        });
        return view;
    }

    /**
     * Ends the host with RESULT_OK; nothing happens when the fragment is already detached.
     */
    protected void finishActivity() {
        if (getActivity() != null) {
            getActivity().setResult(android.app.Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
