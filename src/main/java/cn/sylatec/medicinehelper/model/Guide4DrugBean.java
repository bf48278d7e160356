/*
 * Guide list entry for a drug: an id, a title, and the year, month, period and volume of
 * publication.
 */
package cn.sylatec.medicinehelper.model;

/**
 * 药品指南列表
 */
public class Guide4DrugBean {
    public long id;

    public String title;

    public String year;

    public String month;

    public String period;

    public String volume;
}
