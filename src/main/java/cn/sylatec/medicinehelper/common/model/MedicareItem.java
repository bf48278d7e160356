/*
 * Plain data holder of a drug's common name, province, scope, payment, type, otc code and dosage
 * forms.
 */
package cn.sylatec.medicinehelper.common.model;

public class MedicareItem {
	public String commonName;
	public String province;
	public String scope;
	public String payment;
	public int type;
	public int otc;
	public String dosageForms;

	@Override
	public String toString() {
		// A null string field shows up as null inside the quotes, because string concatenation
		// converts null that way.
		return "MedicareItem{" +
				"commonName='" + commonName + '\'' +
				", province='" + province + '\'' +
				", scope='" + scope + '\'' +
				", payment='" + payment + '\'' +
				", type=" + type +
				", otc=" + otc +
				", dosageForms='" + dosageForms + '\'' +
				'}';
	}
}
