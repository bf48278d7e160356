/*
 * Plain holder of strings; field names such as profile_img and unique_id serve as JSON keys, as
 * nothing renames them.
 */
package cn.sylatec.sso.v2.model;

public class SSODoctorUserBean {
    public String username;
    public String profile_img;
    public String sid;
    public String appuid;
    public String token;
    public String signKey;
    public String unique_id;
    public String timestamp;
    public String auth_type;
    public String secret;
}
