/*
 * Plain data holder for a calculation entry: id, name, remark and a free flag.
 */
package cn.sylatec.medicinehelper.common.model;

public class MedicalCalculate {
	public long id;
	public String cnName;
	public String formularemark;
	public boolean free;
}
