/*
 * A single result record with a category code, a title, a body and a data string.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 只有结果，无页面数据
 */
public class CommonRstItem {
    public int category;
    public String body;
    public String title;
    public String data;
}
