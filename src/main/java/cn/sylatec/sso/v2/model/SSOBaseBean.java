package cn.sylatec.sso.v2.model;

/**
 * Every answer of the account server: success, and on failure an error code and a message for the
 * user. Some calls return their one value (a key, a phone number) in message.
 */
public class SSOBaseBean {
    public boolean success;
    public String message;
    public int error;
}
