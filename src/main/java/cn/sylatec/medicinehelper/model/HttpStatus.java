/*
 * Status fields shared by HTTP responses, with checks for success and token expiry.
 */
package cn.sylatec.medicinehelper.model;

/**
 * http结果状态
 */
public class HttpStatus {
    private boolean success;
    public int status;
    public int error;


    /**
     * error为7，或status为7、10000、10002时视为token失效
     */
    public boolean tokenExpire() {
        return error == 7 || status == 7 || status == 10000
                || status == 10002;
    }

    /**
     * True when error is 0, so a freshly constructed instance, whose error is the int default 0,
     * already counts as a success.
     */
    public boolean isSuccess() {
        return error == 0 || success;
    }
}
