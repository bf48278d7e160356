/*
 * Holds a listener interface that reports a bind status as one boolean.
 */
package cn.sylatec.sso.v2.callback;

public class SSOCallback {

    public interface BindStatusListener {
        void onResult(boolean isBound);
    }
}
