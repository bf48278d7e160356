package cn.sylatec.sso.v2.model;

/**
 * A signed-in account. tempToken is set instead of token when the account must first complete its
 * phone number.
 */
public class SSOUserBean extends SSOBaseBean {
    public String token;
    public String tempToken;
    public String username;
    public String nickname;
    public String profile_img;
    public String sid;
}
