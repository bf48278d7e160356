/*
 * Holds one guide entry's id, title, type, publisher or journal name, publish date and download
 * value as public fields, filled in after the empty constructor.
 */
package cn.sylatec.medicinehelper.common.model;

public class NewGuideItem {
    public long guideId;
    public String title;
    public int guideType;
    public String makerName;// 指南发布单位/期刊名
    public String publishDate;// 发布日期
    public int download;


    public NewGuideItem() {

    }

}
