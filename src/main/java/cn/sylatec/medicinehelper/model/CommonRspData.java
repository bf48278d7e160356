/*
 * Generic reply wrapper with a success flag, an error code starting at -1, a message and a data
 * list.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * 查询结果包装类
 */
public class CommonRspData<T> {
    public boolean success;
    public int error = -1;//错误码
    public String message;
    public ArrayList<T> data;
}
