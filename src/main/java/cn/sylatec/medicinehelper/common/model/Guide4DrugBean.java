/*
 * Holds the bibliographic fields of one guide entry: id, year, volume, period, month, author,
 * maker, publish date and title.
 */
package cn.sylatec.medicinehelper.common.model;

public class Guide4DrugBean {

    public long id;
    public String year;
    public String volume;
    public String period;
    public String month;
    public String author;
    public String maker;
    public String publishDate;
    public String title;
}
