/*
 * Generic response wrapper with a success flag and a list of T items in data.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * 通用网络返回的对象
 */
public class CommonResSimple<T> {

    public boolean success;

    public ArrayList<T> data;

}
