package cn.sylatec.library.hybrid.model;

/**
 * A resource package check: the app's bundled version and the version in use on this device.
 */
public class ResRequestBean {
    public String platform;
    public int app_version;
    public int resource_version;
    public boolean test;
}
