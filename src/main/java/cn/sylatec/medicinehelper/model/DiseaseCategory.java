/*
 * Disease category entry with an id, a Chinese name and a description.
 */
package cn.sylatec.medicinehelper.model;

/**
 * 疾病分类
 */
public class DiseaseCategory {

    public int id;

    public String disease_name_cn;

    public String description;

}
