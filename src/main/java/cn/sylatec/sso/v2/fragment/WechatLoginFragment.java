/*
 * Shows the WeChat nickname, takes an account and password, checks both locally and calls the
 * account login API. When login succeeds, the returned user and the WeChat accessToken and openId
 * go to WechatBinder, which binds the identity and finishes the activity. Those WeChat values
 * arrive through the arguments written by newInstance and are read in onCreateView, so submit
 * relies on onCreateView having run. A switch link appears only when the host activity implements
 * FragmentSwitchListener, and asks it to show fragment 1.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.activity.FragmentSwitchListener;
import cn.sylatec.sso.v2.api.ApiFactory;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.model.WechatUserInfoBean;
import cn.sylatec.sso.v2.util.DeviceInfo;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.util.ValidateUtils;
import cn.sylatec.sso.v2.widget.AccountView;
import cn.sylatec.sso.v2.widget.PasswordView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs a WeChat identity in to an existing account: the user signs in with account and password,
 * then the identity is bound to it.
 */
public class WechatLoginFragment extends Fragment {

    /**
     * Copied from the arguments in onCreateView and passed to WechatBinder after a successful
     * login; null before the view is created.
     */
    private String accessToken;
    private String openId;
    private AccountView accountView;
    private PasswordView passwordView;
    /**
     * One tip line is shared by both inputs, so whichever input reported an error last decides its
     * text.
     */
    private TextView errorTips;

    /**
     * The keys written here must match the ones onCreateView reads back. userInfo may be null; the
     * label then shows an empty string.
     */
    public static WechatLoginFragment newInstance(String accessToken, String openId, WechatUserInfoBean userInfo) {
        WechatLoginFragment fragment = new WechatLoginFragment();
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
        View view = inflater.inflate(R.layout.sso_fragment_wechat_login, container, false);
        // getArguments is non-null only for instances made through newInstance.
        accessToken = getArguments().getString("accessToken");
        openId = getArguments().getString("openId");
        WechatUserInfoBean userInfo = (WechatUserInfoBean) getArguments().getSerializable("userInfo");
        TextView label = (TextView) view.findViewById(Res.IdRes.label);
        // A missing userInfo or nickname gives an empty label rather than the text "null".
        label.setText(userInfo == null || userInfo.nickname == null ? "" : userInfo.nickname);

        accountView = (AccountView) view.findViewById(Res.IdRes.account_view);
        passwordView = (PasswordView) view.findViewById(Res.IdRes.password);
        errorTips = (TextView) view.findViewById(Res.IdRes.error_tips);
        // Both views are handed the same TextView for their error messages.
        accountView.setErrorTipView(errorTips);
        passwordView.setErrorTipView(errorTips);
        view.findViewById(Res.IdRes.sso_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        View switchView = view.findViewById(R.id.sso_switch_login);
        // Hidden when the host cannot switch fragments. The click handler checks again because
        // getActivity is read anew at click time.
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
     * Checks run in order: account non-empty, then ValidateUtils.isPassword. The first failure
     * shows its error and returns, so only one error is shown per attempt and no request is sent.
     */
    private void submit() {
        String account = accountView.getAccount();
        if (TextUtils.isEmpty(account)) {
            accountView.showAccountError();
            return;
        }
        String password = passwordView.getPassword();
        if (!ValidateUtils.isPassword(password)) {
            passwordView.showPasswordError();
            return;
        }
        // Captured now because the callback may run after the fragment is detached, when
        // getContext and getFragmentManager would return null.
        final Context context = getContext();
        final FragmentManager fragmentManager = getFragmentManager();
        LoadingDialogFragment.showLoading(getString(Res.StringIds.sso_msg_login), fragmentManager);
        // These two values go to the factory map and are also passed again as login arguments.
        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("password", password);
        ApiFactory.createAccountApiWithParams(context, params)
                .login(account, password, DeviceInfo.getDeviceId(context), DeviceInfo.getDeviceIdOrEmpty(context))
                .enqueue(new Callback<SSOUserBean>() {
                    @Override
                    public void onResponse(Call<SSOUserBean> call, Response<SSOUserBean> response) {
                        LoadingDialogFragment.dismissLoading(fragmentManager);
                        SSOUserBean body = response.body();
                        // An HTTP error status or an empty body is reported with the network-error
                        // string.
                        if (!response.isSuccessful() || body == null) {
                            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
                        } else if (!body.success) {
                            ToastUtils.showSuccessToast(context, body.message);
                        } else if (isAdded()) {
                            WechatBinder.bindAndFinish(WechatLoginFragment.this, body, accessToken, openId);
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
