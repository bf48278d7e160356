/*
 * The main text sections of a disease: definition, diagnosis, differential and treatment.
 */
package cn.sylatec.medicinehelper.common.model;

/**
 * 病种信息
 */
public class DiseaseMainData {
	public String defination;
	public String diagnosis;
	public String differential;
	public String treatment;
}
