package cn.sylatec.medicinehelper.common.model;

/**
 * FileName: UtdPricePolicy
 * Profile: 查看用药详情价格
 */

public class UtdPricePolicy {

    public int accountActiveDays;//激活时长
    public int dingdangAmount;//叮当价格
    /**
     * defaultPolicy reads false unless it is set.
     */
    public boolean defaultPolicy;
}
