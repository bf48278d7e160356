/*
 * Warning news entry with id, title, description, thumb and time.
 */
package cn.sylatec.medicinehelper.model;

public class WarningNewsItem {
    public int id;
    public String title;
    public String description;// 描述
    public String thumb;
    public String time;
}
