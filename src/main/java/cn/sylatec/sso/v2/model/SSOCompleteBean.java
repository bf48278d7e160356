/*
 * Server answer that adds one token string to the shared success, message and error fields.
 */
package cn.sylatec.sso.v2.model;

public class SSOCompleteBean extends SSOBaseBean {
    public String token;
}
