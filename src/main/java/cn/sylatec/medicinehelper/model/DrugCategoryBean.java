/*
 * Drug category node with an id, a Chinese name, a child count, a recommended drug and a flag for
 * Chinese herbal medicine.
 */
package cn.sylatec.medicinehelper.model;

public class DrugCategoryBean {

    public long id;

    public String cnName;

    public int childCount;

    public String recommendDrug;

    // 是否为中草药
    public boolean isTraChnMed;
}
