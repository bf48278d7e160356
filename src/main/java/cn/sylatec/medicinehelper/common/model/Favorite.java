/*
 * Holds one record with an id, a name, a numeric type and its data as a String.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 *
 * 返回的数据类型
 */

public class Favorite {

    public int id;
    public String name;
    public int type;
    public String data;
}
