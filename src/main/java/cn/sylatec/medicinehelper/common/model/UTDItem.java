/*
 * Data holder for one item with a string id, a title and a URL.
 */
package cn.sylatec.medicinehelper.common.model;

public class UTDItem {
    public String id;
    public String title;
    public String url;
}
