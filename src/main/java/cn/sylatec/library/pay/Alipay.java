/*
 * Runs one payment through the Alipay SDK's PayTask and reports the outcome to a PayCallback.
 * payV2 returns its result map only when the payment flow ends, so it runs on a new thread, and
 * the result is posted back to the main looper. Argument errors are reported at once on the
 * caller's thread.
 */
package cn.sylatec.library.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class Alipay {

    private final Activity activity;
    private final String payInfo;

    /**
     * @param activity : 用来调起支付流程的 Activity
     * @param payInfo : 由服务器生成的付款参数
     */
    public Alipay(Activity activity, String payInfo) {
        this.activity = activity;
        this.payInfo = payInfo;
    }

    /**
     * 调用支付宝开始付款
     * @param callback 异步回调
     */
    public void pay(final PayCallback callback) {

        // Errors 1 and 2 are raised synchronously, before any thread starts.
        if (this.activity == null) {
            // activity 不能为空
            callback.onError(1, "参数 activity 为空");
            return;
        }

        if (TextUtils.isEmpty(payInfo)) {
            callback.onError(2, "参数 payInfo 为空");
            return;
        }

        // A new thread is started for every pay call; nothing limits concurrent payments.
        Thread p = new Thread(new Runnable() {
            @Override
            public void run() {

                PayTask alipay = new PayTask(Alipay.this.activity);
                Map<String, String> result = alipay.payV2(Alipay.this.payInfo, true);

                // 对返回的结果进行解析
                final String memo = result.get("memo");
                // memo and resultStatus may be null if the SDK leaves them out; a null status
                // falls to the error branch with code 0.
                final String resultStatus = result.get("resultStatus");

                // 回调状态: 需要在主线程中做这件事
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, so the callback may update UI; a null callback
                        // simply receives nothing.
                        if (callback != null) {
                            if (TextUtils.equals(resultStatus, "9000")) {

                                // 支付成功
                                callback.onSuccess();

                            } else if (TextUtils.equals(resultStatus, "6001")) {

                                // 用户取消
                                callback.onCancel();

                            } else {

                                // Non-"9000", non-"6001" statuses are passed through as numbers,
                                // e.g. "4000" becomes code 4000, along with the SDK's memo text.
                                int code = parseResultCode(resultStatus);

                                callback.onError(code, memo);
                            }
                        }
                    }
                });
            }
        });

        p.start();
    }

    /**
     * Returns 0 when the status is null or not an integer, since parseInt throws
     * NumberFormatException in both cases.
     */
    private int parseResultCode(String status) {

        int code = 0;

        try {
            code = Integer.parseInt(status);
        } catch (NumberFormatException ignored) {}

        return code;
    }
}
