/*
 * Reply wrapper pairing a success flag with one drug detail record.
 */
package cn.sylatec.medicinehelper.model;

public class DrugSimpleRsp {
    public boolean success;
    public DrugSimpleBeanNet data;
}
