/*
 * Plain data holder pairing an id with its indications text.
 */
package cn.sylatec.medicinehelper.common.model;

public class Indications {
	public long id;
	public String indications;
}
