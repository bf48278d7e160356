/*
 * Data holder for one reference, identified by a string id and a title.
 */
package cn.sylatec.medicinehelper.common.model;

public class Reference {
    public String id;
    public String title;
}
