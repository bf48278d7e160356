/*
 * One labelled detail entry: a Chinese label, an English label and its value.
 */
package cn.sylatec.medicinehelper.model;

public class DrugDetailItem {

    public String cnName;

    public String engName;

    public String value;
}
