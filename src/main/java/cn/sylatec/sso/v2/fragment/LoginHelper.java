package cn.sylatec.sso.v2.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOActivity;
import cn.sylatec.sso.v2.activity.SSOCompleteActivity;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.ToastUtils;
import cn.sylatec.sso.v2.widget.PhoneCodeView;

/**
 * What the two login pages do with a login answer, and how they show a wrong input.
 */
final class LoginHelper {

    static final int REQUEST_COMPLETE = 300;

    private LoginHelper() {
    }

    /**
     * A success is saved to the session. An account without a phone number (tempToken) completes
     * it first; the others end the login. A failure shows the server's message.
     */
    static void handleLoginResult(Fragment fragment, SSOUserBean bean) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        if (bean == null) {
            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
            return;
        }
        if (!bean.success) {
            ToastUtils.showSuccessToast(context, bean.message);
            return;
        }
        UserSession.getInstance(context).saveUser(bean);
        if (!TextUtils.isEmpty(bean.tempToken)) {
            SSOCompleteActivity.start(fragment, REQUEST_COMPLETE, bean.tempToken);
        } else {
            loginSuccess(fragment);
        }
    }

    static void loginSuccess(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity instanceof SSOLoginActivity) {
            ((SSOLoginActivity) activity).onLoginSuccess();
        } else if (activity instanceof SSOActivity) {
            ((SSOActivity) activity).finishWithCode(Activity.RESULT_OK);
        } else if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    static void showError(TextView tipView, int resId) {
        tipView.setTextColor(ContextCompat.getColor(tipView.getContext(), R.color.sso_tips_warning));
        tipView.setText(resId);
        tipView.setVisibility(View.VISIBLE);
    }

    static void networkError(Context context, FragmentManager fragmentManager) {
        LoadingDialogFragment.dismissLoading(fragmentManager);
        if (context != null) {
            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
        }
    }

    /** Receives the key of an SMS code the server sent, which the later login or registration sends back. */
    interface CodeKeyReceiver {
        void onCodeKey(String key);
    }

    /**
     * The answer to an SMS code request, shared by the phone pages: on success the key goes to the page and a toast
     * says the code is sent; otherwise the countdown stops and the server's message (or a network error) shows.
     */
    static RequestCallback<SSOBaseBean> codeSentCallback(final Context context, final FragmentManager fragmentManager,
                                                         final PhoneCodeView phoneCodeView, final CodeKeyReceiver receiver) {
        return new RequestCallback<SSOBaseBean>() {
            @Override
            public void onSuccess(SSOBaseBean bean) {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                if (bean != null && bean.success) {
                    receiver.onCodeKey(bean.message);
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
                networkError(context, fragmentManager);
            }

            @Override
            public void onCancel() {
                LoadingDialogFragment.dismissLoading(fragmentManager);
                phoneCodeView.stopCountDown();
            }
        };
    }
}
