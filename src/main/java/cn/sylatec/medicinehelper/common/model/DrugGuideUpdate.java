/*
 * Holds counts of new and renewed guides and drugs for one statistics date.
 */
package cn.sylatec.medicinehelper.common.model;

public class DrugGuideUpdate {

    public int id;
    public int newGuideNum;
    public int renewGuideNum;
    public int newDrugNum;
    public int renewDrugNum;
    /**
     * 统计日期
     */
    public String statisticsDate;
}
