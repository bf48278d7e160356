/*
 * Registration answer: the shared success, message and error fields plus the new account's token
 * and profile strings.
 */
package cn.sylatec.sso.v2.model;

public class SSORegBean extends SSOBaseBean {
    public String token;
    public String username;
    public String nickname;
    public String profile_img;
    public String sid;
}
