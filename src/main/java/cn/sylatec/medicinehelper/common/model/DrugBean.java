/*
 * Holds one drug entry for lists and selection, parcels its eight descriptive fields and defines
 * equality over the same eight. localSign and selected are left out of the parcel, equals and
 * hashCode. So two entries that differ only in those fields are equal, and a parceled copy comes
 * back with 0 and false.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 药品信息
 */
public class DrugBean implements Parcelable{
	public long id;
	public String showName;		// 显示名称
	public int drugType;
	public String vsName;		// VS全称
	public String companyName;	// 公司名称
	public int companyId;		// 公司Id
	public String innComponentId;
	public String innComponentName;

	public int localSign;
    public boolean selected;		// 是否选择

    public DrugBean() {
    }

	/**
	 * This constructor is private, so instances are rebuilt from a parcel only through CREATOR.
	 * Its read order must stay in step with writeToParcel.
	 */
	private DrugBean(Parcel in) {
		id = in.readLong();
		showName = in.readString();
		drugType = in.readInt();
		vsName = in.readString();
		companyName = in.readString();
		companyId = in.readInt();
		innComponentId = in.readString();
		innComponentName = in.readString();
	}

	public static final Creator<DrugBean> CREATOR = new Creator<DrugBean>() {
		@Override
		public DrugBean createFromParcel(Parcel in) {
			return new DrugBean(in);
		}

		@Override
		public DrugBean[] newArray(int size) {
			return new DrugBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(showName);
		dest.writeInt(drugType);
		dest.writeString(vsName);
		dest.writeString(companyName);
		dest.writeInt(companyId);
		dest.writeString(innComponentId);
		dest.writeString(innComponentName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DrugBean drugBean = (DrugBean) o;

		if (id != drugBean.id) return false;
		if (drugType != drugBean.drugType) return false;
		if (companyId != drugBean.companyId) return false;
		if (showName != null ? !showName.equals(drugBean.showName) : drugBean.showName != null)
			return false;
		if (vsName != null ? !vsName.equals(drugBean.vsName) : drugBean.vsName != null)
			return false;
		if (companyName != null ? !companyName.equals(drugBean.companyName) : drugBean.companyName != null)
			return false;
		if (innComponentId != null ? !innComponentId.equals(drugBean.innComponentId) : drugBean.innComponentId != null)
			return false;
		return innComponentName != null ? innComponentName.equals(drugBean.innComponentName) : drugBean.innComponentName == null;

	}

	@Override
	public int hashCode() {
		// Folds the long id into an int by XORing its upper and lower halves. Id 1 gives 1, and id
		// 4294967296 (upper half 1, lower half 0) also gives 1. Each further field is added after
		// multiplying the running result by 31, with null strings counting as 0. This uses the
		// same fields as equals, so equal entries always hash alike.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (showName != null ? showName.hashCode() : 0);
		result = 31 * result + drugType;
		result = 31 * result + (vsName != null ? vsName.hashCode() : 0);
		result = 31 * result + (companyName != null ? companyName.hashCode() : 0);
		result = 31 * result + companyId;
		result = 31 * result + (innComponentId != null ? innComponentId.hashCode() : 0);
		result = 31 * result + (innComponentName != null ? innComponentName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "DrugBean{" +
				"id=" + id +
				", displayName='" + showName + '\'' +
				", drugType=" + drugType +
				", vsName='" + vsName + '\'' +
				", companyName='" + companyName + '\'' +
				", companyId=" + companyId +
				", innComponentId='" + innComponentId + '\'' +
				", innComponentName='" + innComponentName + '\'' +
				'}';
	}
}
