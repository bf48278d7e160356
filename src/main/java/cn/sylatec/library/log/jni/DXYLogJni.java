/*
 * Supplies the fixed salt used for the log signature and the encryption key.
 */
package cn.sylatec.library.log.jni;

/**
 * 统计上报签名用的盐。此构建没有统计用的原生库，盐为本构建自有的值。
 */
public class DXYLogJni {

    public String getSalt() {
        return "medicinehelper-log-salt";
    }
}
