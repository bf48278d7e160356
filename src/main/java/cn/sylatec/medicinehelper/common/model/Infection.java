/*
 * Plain data holder of an int id, name, type and innId.
 */
package cn.sylatec.medicinehelper.common.model;

public class Infection {
	public int id;
	public String name;
	public String type;
	public String innId;
}
