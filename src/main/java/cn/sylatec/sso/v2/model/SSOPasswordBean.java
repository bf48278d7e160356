package cn.sylatec.sso.v2.model;

/**
 * Where a password can be reset: the account's bound phone or e-mail.
 */
public class SSOPasswordBean extends SSOBaseBean {
    public String username;
    public String phone;
    public String email;
}
