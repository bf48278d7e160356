package cn.sylatec.library.share;

/**
 * The share targets: WeChat chat, Moments and favourites, QQ, QZone, Sina Weibo, and copying the link.
 */
public enum SharePlatform {
    WECHAT,
    WECHATMOMENT,
    WECHAT_FAVORITE,
    QQ,
    QZONE,
    SINAWEIBO,
    COPYURL
}
