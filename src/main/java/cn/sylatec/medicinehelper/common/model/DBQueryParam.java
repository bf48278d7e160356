/*
 * Paging and keyword parameters for a database query.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 查询条件参数
 */
public class DBQueryParam {
    public int pgIndex;        // 查询获取第pgIndex页
    public int pgSize;        // 查询获取pgSize条数据
    public String keyword;    // 查询关键字
}
