package cn.sylatec.library.ad;

/**
 * 广告系统配置：sysId 为广告系统分配给本应用的 id，0 表示未设置（也可在 AndroidManifest.xml 的
 * meta-data "dxy_ad_sys_id" 中配置）
 */
public class AdConfig {

    public static int sysId;
}
