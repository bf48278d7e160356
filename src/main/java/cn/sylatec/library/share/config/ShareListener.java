package cn.sylatec.library.share.config;

/**
 * The app's keys for the share platforms, built at start (MyApplication.initShare) and handed to
 * ShareState.init: the WeChat app id, the QQ app id, and the Sina Weibo app key and redirect URL.
 */
public class ShareListener {
    /** The Weibo permissions a share asks for. */
    private static final String SINA_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog,invitation_write";

    private String qqAppId;
    private String weChatAppId;
    private String sinaAppKey;
    private String sinaRedirectUrl;

    public static ShareListener builder() {
        return new ShareListener();
    }

    public ShareListener qqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
        return this;
    }

    public ShareListener weChatAppId(String weChatAppId) {
        this.weChatAppId = weChatAppId;
        return this;
    }

    public ShareListener sinaAppKey(String sinaAppKey) {
        this.sinaAppKey = sinaAppKey;
        return this;
    }

    public ShareListener sinaRedirectUrl(String sinaRedirectUrl) {
        this.sinaRedirectUrl = sinaRedirectUrl;
        return this;
    }

    /** The WeChat app id. */
    public String getAppId() {
        return weChatAppId;
    }

    /** The QQ app id. */
    public String appId() {
        return qqAppId;
    }

    /** The Sina Weibo app key. */
    public String appKey() {
        return sinaAppKey;
    }

    public String redirectUrl() {
        return sinaRedirectUrl;
    }

    public String scope() {
        return SINA_SCOPE;
    }
}
