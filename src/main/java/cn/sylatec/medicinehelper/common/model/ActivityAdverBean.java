/*
 * Plain record for an activity advertisement: its name, link, image and start and end times.
 */
package cn.sylatec.medicinehelper.common.model;

public class ActivityAdverBean {
    public String activityName;
    public String effectTimeBegin;
    public String activityLink;
    public String effectTimeEnd;
    public String activityAdImg;
}
