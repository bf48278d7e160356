/*
 * Holds one platform's app key and, only for Weibo in Config, a redirect URL. Both are fixed at
 * construction.
 */
package cn.sylatec.library.share.entity;

/**
 * One platform's keys in Config.mShareConfig.
 */
public class Share {
    private String appKey;
    private String redirectUrl;

    public Share(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
