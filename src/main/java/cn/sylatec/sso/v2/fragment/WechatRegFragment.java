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
import cn.sylatec.sso.v2.api.AuthCalls;
import cn.sylatec.sso.v2.api.request.PhoneRegRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSORegBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYPhoneView;
import cn.sylatec.sso.v2.widget.PasswordView;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a new account for a WeChat identity: phone, SMS code and password make the account,
 * then the identity is bound to it.
 */
public class WechatRegFragment extends Fragment {

    private String accessToken;
    private String openId;
    private DXYPhoneView phoneView;
    private PhoneCodeView phoneCodeView;
    private PasswordView passwordView;
    private String codeKey;

    public static WechatRegFragment newInstance(String accessToken, String openId, WechatUserInfoBean userInfo) {
        WechatRegFragment fragment = new WechatRegFragment();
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
        View view = inflater.inflate(R.layout.sso_fragment_wechat_reg, container, false);
        accessToken = getArguments().getString("accessToken");
        openId = getArguments().getString("openId");
        WechatUserInfoBean userInfo = (WechatUserInfoBean) getArguments().getSerializable("userInfo");
        TextView label = (TextView) view.findViewById(Res.IdRes.label);
        label.setText(userInfo == null || userInfo.nickname == null ? "" : userInfo.nickname);

        phoneView = (DXYPhoneView) view.findViewById(Res.IdRes.phone);
        phoneCodeView = (PhoneCodeView) view.findViewById(Res.IdRes.phone_code);
        passwordView = (PasswordView) view.findViewById(Res.IdRes.password);
        TextView errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        phoneView.setErrorTipView(errorTips);
        phoneCodeView.setErrorTipView(errorTips);
        passwordView.setErrorTipView(errorTips);
        phoneCodeView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ValidateUtils.isValidPhone(phoneView.getPhone())) {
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
        switchView.setVisibility(getActivity() instanceof FragmentSwitchListener ? View.VISIBLE : View.GONE);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FragmentSwitchListener) {
                    ((FragmentSwitchListener) getActivity()).showFragment(1);
                }
            }
        });
        return view;
    }

    private void sendCode(final Context context, String phone) {
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneRegRequest(fragmentManager, context, PhoneRegRequest.buildParams(phone))
                .execute(new RequestCallback<SSOBaseBean>() {
                    @Override
                    public void onSuccess(SSOBaseBean bean) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        if (bean != null && bean.success) {
                            codeKey = bean.message;
                            ToastUtils.showInfoToastRes(context, Res.StringIds.sso_msg_send_code);
                        } else {
                            phoneCodeView.stopCountDown();
                            if (bean != null) {
                                ToastUtils.showSuccessToast(context, bean.message);
                            } else {
                                ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        phoneCodeView.stopCountDown();
                        LoginHelper.networkError(context, fragmentManager);
                    }

                    @Override
                    public void onCancel() {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        phoneCodeView.stopCountDown();
                    }
                });
    }

    /**
     * Phone, code and password are checked in that order; then the code is verified and the
     * account registered with the key the check returns.
     */
    private void submit() {
        final String phone = phoneView.getPhone();
        if (!ValidateUtils.isValidPhone(phone)) {
            phoneView.showPhoneError();
            return;
        }
        String code = phoneCodeView.getPhoneCode();
        if (!ValidateUtils.isValidPhoneCode(code)) {
            phoneCodeView.showCodeError();
            return;
        }
        final String password = passwordView.getPassword();
        if (!ValidateUtils.isValidPassword(password)) {
            passwordView.showPasswordError();
            return;
        }
        final Context context = getContext();
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_registering), fragmentManager);
        AuthCalls.createVerifyCall(context, phone, code, codeKey).enqueue(new Callback<SSOBaseBean>() {
            @Override
            public void onResponse(Call<SSOBaseBean> call, Response<SSOBaseBean> response) {
                SSOBaseBean bean = response.body();
                if (!response.isSuccessful() || bean == null) {
                    LoginHelper.networkError(context, fragmentManager);
                } else if (!bean.success) {
                    LoadingDialogFragment.dismissLoading(fragmentManager);
                    ToastUtils.showSuccessToast(context, bean.message);
                } else {
                    register(context, fragmentManager, phone, bean.message, password);
                }
            }

            @Override
            public void onFailure(Call<SSOBaseBean> call, Throwable t) {
                LoginHelper.networkError(context, fragmentManager);
            }
        });
    }

    private void register(final Context context, final FragmentManager fragmentManager, String phone, String key,
                          String password) {
        AuthCalls.createRegisterCall(context, phone, key, password).enqueue(new Callback<SSORegBean>() {
            @Override
            public void onResponse(Call<SSORegBean> call, Response<SSORegBean> response) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                SSORegBean reg = response.body();
                if (!response.isSuccessful() || reg == null) {
                    ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                } else if (!reg.success) {
                    ToastUtils.showSuccessToast(context, reg.message);
                } else if (isAdded()) {
                    SSOUserBean user = new SSOUserBean();
                    user.success = true;
                    user.token = reg.token;
                    user.username = reg.username;
                    user.nickname = reg.nickname;
                    user.profile_img = reg.profile_img;
                    user.sid = reg.sid;
                    WechatBinder.bindAndFinish(WechatRegFragment.this, user, accessToken, openId);
                }
            }

            @Override
            public void onFailure(Call<SSORegBean> call, Throwable t) {
                LoginHelper.networkError(context, fragmentManager);
            }
        });
    }
}
