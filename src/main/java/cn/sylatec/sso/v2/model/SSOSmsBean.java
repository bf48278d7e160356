package cn.sylatec.sso.v2.model;

/**
 * A checked reset code: the token that allows the new password.
 */
public class SSOSmsBean extends SSOBaseBean {
    public String token;
}
