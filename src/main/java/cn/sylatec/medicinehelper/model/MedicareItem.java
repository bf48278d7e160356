/*
 * Medical insurance details for a drug in the user's province: scope, payment, insurance type, OTC
 * flag and dosage forms. Type and OTC are kept as ints, and toString prints every field.
 */
package cn.sylatec.medicinehelper.model;

/**
 * Description: 医保信息详情
 */
public class MedicareItem {
    public String commonName; // 药品名称
    public String province; // 用户的省市名称
    public String scope; // 范围
    public String payment; // 付费情况
    public int type; // 医保类别
    public int otc; // 是否otc
    public String dosageForms; // 剂型

    @Override
    public String toString() {
        return "MedicareItem{" +
                "commonName='" + commonName + '\'' +
                ", province='" + province + '\'' +
                ", scope='" + scope + '\'' +
                ", payment='" + payment + '\'' +
                ", type=" + type +
                ", otc=" + otc +
                ", dosageForms='" + dosageForms + '\'' +
                '}';
    }
}
