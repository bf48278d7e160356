package cn.sylatec.library.pay;

/**
 * Alipay reports each pay attempt through one of these methods.
 */
public interface PayCallback {

    /**
     * 支付成功
     */
    void onSuccess();

    /**
     * 支付失败
     * @param code 错误代码
     * @param msg 错误信息
     */
    void onError(int code, String msg);

    /**
     * 取消支付
     */
    void onCancel();
}
