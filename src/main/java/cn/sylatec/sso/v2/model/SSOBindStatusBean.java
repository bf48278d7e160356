package cn.sylatec.sso.v2.model;

/**
 * Whether the signed-in account has a WeChat identity bound.
 */
public class SSOBindStatusBean extends SSOBaseBean {
    public boolean bound;
}
