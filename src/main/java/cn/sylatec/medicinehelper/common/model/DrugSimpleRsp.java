/*
 * Wraps a success flag and one DrugSimpleBeanNet record.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 网络的 用户查询数据
 */
public class DrugSimpleRsp {

    public boolean success;
    public DrugSimpleBeanNet data;

}
