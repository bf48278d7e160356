/*
 * Data holder for one pathway category with its id, title and count.
 */
package cn.sylatec.medicinehelper.common.model;

public class PathwayCategoryBean {

    public long id;
    public String title;
    public int count;
}
