/*
 * One update-check reply, held in public fields whose names follow the reply's keys.
 */
package cn.sylatec.library.update.model;

/**
 * 版本更新检查结果
 */
public class DXYUpdateBean {

    public boolean have_update;

    /**
     * 更新说明
     */
    public String message;

    public String version;

    /**
     * 渠道下载地址，不可达时用 default_url
     */
    public String channel_url;

    public String default_url;
}
