/*
 * Holds one guide category with a picture URL, names, a description and its guide count.
 */
package cn.sylatec.medicinehelper.common.model;

public class GuideCategoryBean {

    public long id;
    public String picUrl;
    public String description;
    public String cnName;
    public String title;
    public int guideCount;
}
