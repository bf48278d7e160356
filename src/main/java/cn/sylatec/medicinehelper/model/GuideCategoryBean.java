/*
 * Guide category with an id, a Chinese name and its guide count.
 */
package cn.sylatec.medicinehelper.model;

public class GuideCategoryBean {

    public long id;

    public String cnName;

    public int guideCount;

}
