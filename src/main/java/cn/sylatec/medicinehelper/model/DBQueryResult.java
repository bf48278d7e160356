/*
 * Database query result holding the total match count, the raw JSON text and the parsed rows.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * Description: 数据库查询结果封装
 */
public class DBQueryResult<T> {
    public int count;//查询结果中满足条件的总条数
    public String strResult;//查询结果,json格式
    public ArrayList<T> data;//对应的数据结果集

    /**
     * False for both a null and an empty data list.
     */
    public boolean hasData() {
        return data != null && !data.isEmpty();
    }
}
