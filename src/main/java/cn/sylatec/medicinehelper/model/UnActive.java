package cn.sylatec.medicinehelper.model;

public class UnActive {
    /**
     * unactive: true 未激活
     * false 已激活
     */
    public boolean unactive;
}
