package cn.sylatec.medicinehelper.model;

public class PayBean {

    public String code_type;// 激活码 类型
    public String active_code;// 激活码
    public String expire_date;// 激活码有效期
    public boolean paySuccess;// 支付结果。成功则刷新
    public boolean success;
}
