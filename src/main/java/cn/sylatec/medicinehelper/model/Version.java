/*
 * Version check response extending HttpStatus with the app version, a message, an upgrade URL, and
 * the database version and key.
 */
package cn.sylatec.medicinehelper.model;

import cn.sylatec.medicinehelper.util.JsonUtils;

public class Version extends HttpStatus {
    /**
     * 版本号
     */
    public String version;
    /**
     * 消息内容
     */
    public String message;
    /**
     * 升级的URL地址
     */
    public String url;
    /**
     * 数据库版本
     */
    public String db_version;
    /**
     * 数据库秘钥
     */
    public String db_key;

    /**
     * Never returns null: if JsonUtils.fromJson yields null, an empty Version whose own fields are
     * null is returned instead.
     */
    public static Version parseJson(final String json) {
        Version version = JsonUtils.fromJson(json, Version.class);
        if (version == null) {
            version = new Version();
        }
        return version;
    }

}
