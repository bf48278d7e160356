/*
 * Pathway category record: id, title and item count.
 */
package cn.sylatec.medicinehelper.model;

public class PathwayCategoryBean {
    public long id;
    public String title;
    public int count;
}
