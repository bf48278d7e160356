/*
 * Plain data holder of anatomy display text, specific situation, disease and id.
 */
package cn.sylatec.medicinehelper.common.model;

public class InfectionSelect {
	public String anatomyDisplay;
	public String anatomySpecificSituation;
	public int id;
	public String disease;
}
