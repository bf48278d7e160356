/*
 * Database query result with a count, a row list and a text result.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 数据库查询结果
 */
public class DBQueryResult<T> {
    public int count;
    public ArrayList<T> data;
    public String strResult;			// 文本搜索记录

    /**
     * 是否有数据
     */
    public boolean hasData() {
        // Returns false for a null list and for an empty one.
        return (data != null && !data.isEmpty());
    }
}
