/*
 * Plain data holder for one infection record: anatomy, pathogen and treatment text fields, plus
 * create and modify times held as long values. It has no logic, and values are read and written
 * directly on the public fields.
 */
package cn.sylatec.medicinehelper.common.model;

public class InfectionDetail {
	public String anatomyPeople;
	public long createDate;
	public String pathogenReferences;
	public String anatomySite;
	public long modifyDate;
	public String disease;
	public String anatomySupplement;
	public String anatomyGuide;
	public String anatomyReferences;
	public String anatomySpecificSituation;
	public String pathogenI;
	public String pathogenII;
	public String pathogenIII;
	public String pathogenSupplement;
	public String treatmentProgramsSecond;
	public String treatmentProgramsFirst;
	public String treatmentComment;
	public String pathogenGuide;
	public String anatomyPrevention;
	public String anatomyDisplay;
	public String treatmentInstructions;
}
