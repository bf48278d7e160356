/*
 * Holds only ResultCallback, a callback that reports success or failure as a boolean.
 */
package cn.sylatec.sso.v2.util;

public class SSOHelper {

    public interface ResultCallback {
        void onResult(boolean isSuccess);
    }
}
