/*
 * Response wrapper whose payload is a single string; error starts at -1 until it is assigned.
 */
package cn.sylatec.medicinehelper.model;

/**
 * 通用网络返回的对象
 */
public class CommonStrResponse {

    public int error = -1;

    public boolean success;

    public String message;

    public String data;

}
