package cn.sylatec.medicinehelper.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable tree node for exam categories; children nests the same type and stays null until
 * assigned.
 */
public class MedicalExamCategoryItem implements Serializable {
	public long id;
	public String name;
	public long orderNo;
	public ArrayList<MedicalExamCategoryItem> children;
}
