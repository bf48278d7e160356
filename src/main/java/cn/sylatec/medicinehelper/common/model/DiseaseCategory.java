/*
 * Disease category entry with an id, a Chinese name and a description.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 病种分类
 */
public class DiseaseCategory {
	public String disease_name_cn;
	public String description;
    public int id;

}
