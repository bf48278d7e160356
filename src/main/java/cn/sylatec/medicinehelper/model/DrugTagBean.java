/*
 * Drug tag pair: a tag id and a tag name, both strings.
 */
package cn.sylatec.medicinehelper.model;

public class DrugTagBean {

    public String tagid;

    public String tagName;
}
