/*
 * Response pairing a success flag with one DrugDetailBeanNet payload.
 */
package cn.sylatec.medicinehelper.model;

public class SimpleDrugInfoResponse {
    public boolean success;
    public DrugDetailBeanNet data;
}
