/*
 * Plain data holder of a name, an int id and a type string.
 */
package cn.sylatec.medicinehelper.common.model;

public class InfectionCompleted {
	public String name;
	public int id;
	public String type;
}
