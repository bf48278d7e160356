/*
 * Version check result that adds app version, message, URL and database version and key to the
 * HttpStatus fields.
 */
package cn.sylatec.medicinehelper.common.model;

import cn.sylatec.medicinehelper.common.util.GsonUtils;

public class Version extends HttpStatus {
    public String version;

    public String message;

    public String url;

    /**
     * 下载sqlite数据库
     */
    public String db_version;

    public String db_key;

    /**
     * Returns a default Version rather than null when GsonUtils.fromJson gives null, so callers
     * can read fields without a null check.
     */
    public static Version parseJson(String json) {
        Version version = GsonUtils.fromJson(json, Version.class);
        if (version == null) {
            version = new Version();
        }
        return version;
    }
}
