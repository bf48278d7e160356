/*
 * Keyword and paging values (page index and page size) for a database query.
 */
package cn.sylatec.medicinehelper.model;

/**
 * Description: 数据库查询参数
 */
public class DBQueryParam {
    public String keyword;
    public int pgIndex;
    public int pgSize;

}
