/*
 * Turns each outcome of a request into one of two hooks. onDone runs for a non-null answer whose
 * success is set; onNotDone runs for every other case, after the dialog is dismissed and, except
 * on a cancel, a toast is shown. asCallback lets the same object serve a Retrofit call.
 */
package cn.sylatec.sso.v2.fragment;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import cn.sylatec.sso.v2.Res;
import cn.sylatec.sso.v2.api.request.RequestCallback;
import cn.sylatec.sso.v2.model.SSOBaseBean;
import cn.sylatec.sso.v2.util.ToastUtils;

/**
 * The answer handling the phone-flow pages share: the loading dialog goes, a failure shows the
 * server's message (or the network error), and only a success reaches onDone.
 */
abstract class StepCallback<T extends SSOBaseBean> implements RequestCallback<T> {

    private final Context context;
    private final FragmentManager fragmentManager;

    StepCallback(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    abstract void onDone(T bean);

    /**
     * Empty by default; a subclass overrides it when an outcome without success must undo UI, such
     * as a countdown.
     */
    void onNotDone() {
    }

    @Override
    public void onSuccess(T bean) {
        LoadingDialogFragment.dismissLoading(fragmentManager);
        // A null answer is treated as a network error; this also covers a 2xx Retrofit response
        // with an empty body.
        if (bean == null) {
            ToastUtils.showSuccessToastRes(context, Res.StringIds.sso_error_network);
            onNotDone();
        } else if (!bean.success) {
            ToastUtils.showSuccessToast(context, bean.message);
            onNotDone();
        } else {
            onDone(bean);
        }
    }

    @Override
    public void onFailure() {
        // networkError dismisses the dialog and shows the toast.
        LoginHelper.networkError(context, fragmentManager);
        onNotDone();
    }

    @Override
    public void onCancel() {
        // A cancel shows no toast but still calls onNotDone.
        LoadingDialogFragment.dismissLoading(fragmentManager);
        onNotDone();
    }

    /**
     * The same handling for a plain Retrofit call.
     */
    retrofit2.Callback<T> asCallback() {
        return new retrofit2.Callback<T>() {
            @Override
            public void onResponse(retrofit2.Call<T> call, retrofit2.Response<T> response) {
                // isSuccessful means an HTTP 2xx status; a 500, for example, goes to onFailure and
                // its body is never read.
                if (response.isSuccessful()) {
                    onSuccess(response.body());
                } else {
                    // The name is qualified because this class's own two-argument onFailure hides
                    // the outer one.
                    StepCallback.this.onFailure();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<T> call, Throwable t) {
                StepCallback.this.onFailure();
            }
        };
    }
}
