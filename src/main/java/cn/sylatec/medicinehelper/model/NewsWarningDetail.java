/*
 * Warning-news detail response: title, description, body data, type code, tag and success flag.
 */
package cn.sylatec.medicinehelper.model;

public class NewsWarningDetail {

    public String title;
    public String description;
    public String data;
    public String type;// 0 警讯  1、召回 2 不良反应 3 制定通知
    public boolean success;
    public int tag;
}
