/*
 * Topic banner entry: tag id, title, banner path and a description string.
 */
package cn.sylatec.medicinehelper.model;

public class TopicBean{
    public int specialTagId;
    /**
     *特定日期时间戳，比如2015 11 10
     */
    public String description;
    public String title;
    public String bannerPath;
}
