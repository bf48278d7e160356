/*
 * Plain data holder for one warning detail response, with a success flag and an int tag.
 */
package cn.sylatec.medicinehelper.common.model;

public class NewsWarningDetail {
    public String title;
    public String description;
    public String data;
    public String type;
    public int tag;
    public boolean success;
}
