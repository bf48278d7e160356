/*
 * Plain disease record: an id, the Chinese name and entry name, and definition and treatment text.
 */
package cn.sylatec.medicinehelper.model;

public class DiseaseBean {

    // 疾病id
    public long id;

    // 疾病名
    public String disease_name_cn;

    public String disease_name_entry_cn;

    //　定义
    public String defination;

    //　治疗
    public String treatment;

}
