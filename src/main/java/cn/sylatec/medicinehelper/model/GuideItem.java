/*
 * Guide document entry with an id, size, title, author, summary, dates and magazine, plus the
 * error, success, message and data fields inherited from CommonStrResponse.
 */
package cn.sylatec.medicinehelper.model;

public class GuideItem extends CommonStrResponse {

    public long id;

    public long size;

    public String title;

    public String author;

    public String summary;

    public String createDate;

    public String year;

    public String modifyDate;

    public String magazine;
}
