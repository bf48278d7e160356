/*
 * Binds a WeChat identity given in the arguments to a phone account. The user proves the phone
 * with an SMS code, a phone login is made, and the successful answer goes with the access token
 * and openId to WechatBinder.bindAndFinish. The code request uses LoginHelper's shared callback,
 * which stores the key in codeKey for the login. Input errors show through the phone and code
 * views on one shared tip view.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.FragmentSwitchListener;
import cn.sylatec.sso.v2.api.request.PhoneCodeRequest;
import cn.sylatec.sso.v2.api.request.PhoneLoginRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYPhoneView;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

/**
 * Binds a WeChat identity to a phone: the user proves the phone with an SMS code, and the identity
 * is bound to that phone's account.
 */
public class WechatBindFragment extends Fragment {

    /**
     * accessToken and openId are read from the arguments in onCreateView, so they are null before
     * it runs.
     */
    private String accessToken;
    private String openId;
    private DXYPhoneView phoneView;
    private PhoneCodeView phoneCodeView;
    /**
     * Holds the key of the last successful code request; it is null until one succeeds and is sent
     * as it stands.
     */
    private String codeKey;

    public static WechatBindFragment newInstance(String accessToken, String openId, WechatUserInfoBean userInfo) {
        WechatBindFragment fragment = new WechatBindFragment();
        Bundle args = new Bundle();
        args.putString("accessToken", accessToken);
        args.putString("openId", openId);
        args.putSerializable("userInfo", userInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sso_fragment_wechat_bind, container, false);
        accessToken = getArguments().getString("accessToken");
        openId = getArguments().getString("openId");
        // When userInfo or its nickname is missing, the label is left empty instead of showing
        // "null".
        WechatUserInfoBean userInfo = (WechatUserInfoBean) getArguments().getSerializable("userInfo");
        TextView label = (TextView) view.findViewById(Res.IdRes.label);
        label.setText(userInfo == null || userInfo.nickname == null ? "" : userInfo.nickname);

        phoneView = (DXYPhoneView) view.findViewById(Res.IdRes.phone);
        phoneCodeView = (PhoneCodeView) view.findViewById(Res.IdRes.phone_code);
        TextView errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        // Both views write to the same tip, so the latest error replaces the one before it.
        phoneView.setErrorTipView(errorTips);
        phoneCodeView.setErrorTipView(errorTips);
        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ValidateUtils.isValidPhone(phoneView.getPhone())) {
                    // The countdown starts on the tap itself, so it is stopped when the phone is
                    // rejected and no code is sent.
                    phoneCodeView.stopCountDown();
                    phoneView.showPhoneError();
                } else {
                    sendCode(getContext(), phoneView.getPhone());
                }
            }
        });
        view.findViewById(Res.IdRes.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        View switchView = view.findViewById(R.id.sso_switch_login);
        // The switch is shown only when the host implements FragmentSwitchListener, and the tap
        // checks the host again before casting.
        switchView.setVisibility(getActivity() instanceof FragmentSwitchListener ? View.VISIBLE : View.GONE);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FragmentSwitchListener) {
                    ((FragmentSwitchListener) getActivity()).showFragment(0);
                }
            }
        });
        return view;
    }

    private void sendCode(final Context context, String phone) {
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

    private void submit() {
        // The phone is checked before the code, so only the first error shows.
        String phone = phoneView.getPhone();
        if (!ValidateUtils.isValidPhone(phone)) {
            phoneView.showPhoneError();
            return;
        }
        String code = phoneCodeView.getPhoneCode();
        if (!ValidateUtils.isValidPhoneCode(code)) {
            phoneCodeView.showCodeError();
            return;
        }
        final Context context = getContext();
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_login), fragmentManager);
        new PhoneLoginRequest(fragmentManager, context, PhoneLoginRequest.buildParams(phone, code, codeKey, null))
                .execute(new RequestCallback<SSOUserBean>() {
                    @Override
                    public void onSuccess(SSOUserBean bean) {
                        // The dialog is dismissed before any branch, so it goes away for every
                        // answer.
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        // A null answer and an unsuccessful answer only show a toast, and both use
                        // the captured context even when the fragment is detached.
                        if (bean == null) {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        } else if (!bean.success) {
                            ToastUtils.showSuccessToast(context, bean.message);
                        } else if (isAdded()) {
                            WechatBinder.bindAndFinish(WechatBindFragment.this, bean, accessToken, openId);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // networkError dismisses the dialog and shows the toast.
                        LoginHelper.networkError(context, fragmentManager);
                    }

                    @Override
                    public void onCancel() {
                        // A cancel only dismisses the dialog; no toast is shown.
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                    }
                });
    }
}
