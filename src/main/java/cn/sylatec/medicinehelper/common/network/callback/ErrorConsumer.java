/*
 * Forwards a stream error to the stored callback's onError. When the error is an ApiException
 * whose code is unauthorized, it first shows a re-login toast. With no callback set, the error is
 * dropped and no toast is shown.
 */
package cn.sylatec.medicinehelper.common.network.callback;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import io.reactivex.functions.Consumer;
public class ErrorConsumer<T> implements Consumer<Throwable> {
    private ResultCallback<T> callback;

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override public void accept(Throwable throwable) {
        if (callback != null) {
            if (throwable instanceof ApiException
                    && ((ApiException) throwable).isUnauthorized()) {
                ToastUtil.showToast(CommonApplication.appContext, "登陆信息失效，请重新登陆");
            }
            callback.onError(throwable);
        }
    }
}
