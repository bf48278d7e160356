package cn.sylatec.library.ad.jni;

/**
 * 广告上报签名用的 appkey，取自原生库 dxy-ad（由 AdCache 加载）
 */
public class DXYAdJni {

    public native String getAppKey();
}
