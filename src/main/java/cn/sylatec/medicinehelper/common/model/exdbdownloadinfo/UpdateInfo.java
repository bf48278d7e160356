/*
 * Field holder filled from a response; end is a long timestamp.
 */
package cn.sylatec.medicinehelper.common.model.exdbdownloadinfo;

/**
 * 分类数据库增量更新包：下载地址与该包截止的时间戳
 */
public class UpdateInfo {
    public String downloadUrl;
    public long end;
}
