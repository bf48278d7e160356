/*
 * Declares an ARouter-provided payment service that starts a payment from an activity and reports
 * a boolean result through ProPayCallback.
 */
package cn.sylatec.medicinehelper.common.service;

import android.support.v4.app.FragmentActivity;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface ProPayService extends IProvider {
    void startPay(FragmentActivity activity, String notifyUrl, ProPayCallback callback);

    public interface ProPayCallback {
        void onResult(boolean paySuccess);
    }
}
