package cn.sylatec.medicinehelper.common.model;

/**
 * 药物分类分组
 */
public class DrugCategoryBean {
	/**
	 * 药物被分组id
	 */
	public long id;
	/**
	 * ATC分组
	 */
	public String ATC;
	/**
	 * 中文名
	 */
	public String cnName;
	/*
	 * 中草药标示(Traditional Chinese Medicine)
	 */
	public boolean isTraChnMed;	
}
