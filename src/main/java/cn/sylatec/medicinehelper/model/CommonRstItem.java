/*
 * Plain record of a category code with data, body and title strings.
 */
package cn.sylatec.medicinehelper.model;

public class CommonRstItem {
    public int category;
    public String data;
    public String body;
    public String title;
}
