/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.util.H5PayResultModel), which Maven Central does not serve: the
 * outcome of an H5 payment that PayTask.payInterceptorWithUrl took over.
 */
package com.alipay.sdk.util;

public class H5PayResultModel {

    private String resultCode = "";
    private String returnUrl = "";

    /** "9000" paid, "6001" cancelled, "4000" failed, ... */
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /** The page to show after the payment ("" when there is none). */
    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }
}
