/*
 * Holds an invited user's name together with a start time, end time and duration.
 */
package cn.sylatec.medicinehelper.common.model.user;

public class InviteUserInfo {
    public String username;
    public String proEndTime;
    public String proStartTime;
    public int proDuration;
}
