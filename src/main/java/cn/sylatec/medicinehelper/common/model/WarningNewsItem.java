/*
 * One warning news entry, as parsed by NewsWarning.getNewsList, with text, time, thumbnail, tag
 * flags and collect and share counts.
 */
package cn.sylatec.medicinehelper.common.model;

public class WarningNewsItem {
    public int id;
    public String title;
    public String description;
    public String time;
    public String thumb;
    public boolean expTag;
    public boolean qaTag;
    public long numOfCollects;
    public long numOfShared;
}
