package cn.sylatec.sso.v2.event;

/**
 * Outcome of a WeChat bind: -1 (RESULT_OK) bound, 0 not bound.
 */
public class SSOResultEvent {
    public int code;

    public SSOResultEvent(int code) {
        this.code = code;
    }
}
