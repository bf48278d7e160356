package cn.sylatec.sso.v2.event;

/**
 * Outcome of the login screen, posted sticky: -1 (RESULT_OK) logged in, 0 cancelled, 1 temporary
 * login.
 */
public class LoginEvent {
    public int code;

    public LoginEvent(int code) {
        this.code = code;
    }
}
