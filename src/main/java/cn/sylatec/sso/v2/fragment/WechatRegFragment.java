/*
 * Lets the user request an SMS code for a phone number, then registers a new account from phone,
 * code and WeChat identity in a single call. sendCode stores the key delivered through
 * LoginHelper's callback in codeKey, and submit adds it to the request when present. accessToken,
 * openId and nickname come from the arguments read in onCreateView. On success the returned user
 * is saved to UserSession here and the activity finishes with RESULT_OK, without WechatBinder.
 */
package cn.sylatec.sso.v2.fragment;

import android.app.Activity;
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
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.api.request.PhoneRegRequest;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.DXYPhoneView;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a new account for a WeChat identity: a phone and the SMS code sent to it make the
 * account, with the identity bound to it.
 */
public class WechatRegFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView and always put in the registration map, as null if
     * the arguments lacked them.
     */
    private String accessToken;
    private String openId;
    private DXYPhoneView phoneView;
    private PhoneCodeView phoneCodeView;
    /**
     * Null when userInfo or its nickname is missing; submit then leaves the nickname parameter
     * out.
     */
    private String nickname;
    /**
     * Filled by onCreateKey in sendCode's receiver; null until a code request delivers one, and
     * each later code request replaces it.
     */
    private String codeKey;

    /**
     * The keys must match those read in onCreateView; userInfo may be null.
     */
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
        // The nickname is kept separately from the label because submit needs it after the view is
        // built.
        nickname = userInfo == null ? null : userInfo.nickname;
        TextView label = (TextView) view.findViewById(Res.IdRes.label);
        label.setText(userInfo == null || userInfo.nickname == null ? "" : userInfo.nickname);

        phoneView = (DXYPhoneView) view.findViewById(Res.IdRes.phone);
        phoneCodeView = (PhoneCodeView) view.findViewById(Res.IdRes.phone_code);
        TextView errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        phoneView.setErrorTipView(errorTips);
        phoneCodeView.setErrorTipView(errorTips);
        // The code button checks the phone first. On an invalid number it stops the code view's
        // countdown, shows the phone error and sends nothing.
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
        // Shown only when the host can switch fragments; the click handler repeats the check at
        // click time.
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

    /**
     * Shows a loading dialog and sends a PhoneRegRequest for the phone.
     * LoginHelper.codeSentCallback receives the fragmentManager and phoneCodeView, and passes any
     * key it gets to the receiver below.
     */
    private void sendCode(final Context context, String phone) {
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_getting), fragmentManager);
        new PhoneRegRequest(fragmentManager, context, PhoneRegRequest.buildParams(phone))
                .execute(LoginHelper.codeSentCallback(context, fragmentManager, phoneCodeView, new LoginHelper.CodeKeyReceiver() {
                    @Override
                    public void onCodeKey(String key) {
                        // Kept for submit, which sends it as "key" with the code.
                        codeKey = key;
                    }
                }));
    }

    /**
     * Phone and code are checked in that order; the account is made for the phone with the WeChat
     * identity bound, and saved to the session.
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
        // Captured because the callback may run after detach, when getContext and
        // getFragmentManager return null.
        final Context context = getContext();
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_registering), fragmentManager);
        // Phone and code are always sent; key only once a code request has produced one;
        // accessToken and openId always; nickname only when known. The same map goes to the
        // factory and to registerWithWechat.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        if (codeKey != null) {
            params.put("key", codeKey);
        }
        params.put("accessToken", accessToken);
        params.put("openId", openId);
        if (nickname != null) {
            params.put("nickname", nickname);
        }
        ApiFactory.createAccountApiWithParams(context, params).registerWithWechat(params)
                .enqueue(new Callback<SSOUserBean>() {
                    @Override
                    public void onResponse(Call<SSOUserBean> call, Response<SSOUserBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        SSOUserBean user = response.body();
                        // An HTTP error status or an empty body is reported with the network-error
                        // string.
                        if (!response.isSuccessful() || user == null) {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        } else if (!user.success) {
                            ToastUtils.showSuccessToast(context, user.message);
                        } else {
                            // Saved only after the server confirms success, so the failure
                            // branches leave the session untouched; WechatBinder, by contrast,
                            // saves before its request.
                            UserSession.getInstance(context).saveUser(user);
                            // Null when the fragment was detached during the request; the user is
                            // still saved, but no result is set.
                            if (getActivity() != null) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SSOUserBean> call, Throwable t) {
                        // A transport failure with no HTTP answer goes to LoginHelper.networkError
                        // with the captured context and fragmentManager.
                        LoginHelper.networkError(context, fragmentManager);
                    }
                });
    }
}
