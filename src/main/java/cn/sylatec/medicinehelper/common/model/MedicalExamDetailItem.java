package cn.sylatec.medicinehelper.common.model;

/**
 * Plain data holder for one exam's text fields, such as aim, timing, significance, reference range
 * and sample type, with dates kept as strings.
 */
public class MedicalExamDetailItem {
	public int id;
	public String introduction;
	public String testAim;
	public String relatedQuestion;
	public String testTime;
	public String significance;
	public String factor;
	public String relatedDiseases;
	public String relatedTest;
	public String referenceRange;
	public String createDate;
	public String modifyDate;
	public String testPrinciple;
	public String testName;
	public String sampleType;
}
