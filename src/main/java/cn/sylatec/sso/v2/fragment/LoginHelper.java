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
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.ToastUtils;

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
}
