/*
 * Data holder for one topic with title, tag URL, banner path, description and special tag id.
 */
package cn.sylatec.medicinehelper.common.model;

public class TopicBean {

    public String title;
    public String tagUrl;
    public String bannerPath;
    public String description;
    public int specialTagId;

}
