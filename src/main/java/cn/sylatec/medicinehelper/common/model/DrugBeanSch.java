/*
 * Search result entry for a drug, carrying its names, company and several short string attributes.
 * All ten fields are parceled.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SearchResponse bean
 */
public class DrugBeanSch implements Parcelable{
	public long id;
	public String cnName;
	public String commonName;
	public String showName;
	public String company;
	public String vsName;
	public String yb;
	public String cf;
	public String createDate;
	public int type;

	/**
	 * This is the only constructor declared, so the class has no no-argument constructor. It reads
	 * a long, eight strings and an int, in the order writeToParcel writes them.
	 */
	protected DrugBeanSch(Parcel in) {
		id = in.readLong();
		cnName = in.readString();
		commonName = in.readString();
		showName = in.readString();
		company = in.readString();
		vsName = in.readString();
		yb = in.readString();
		cf = in.readString();
		createDate = in.readString();
		type = in.readInt();
	}

	public static final Creator<DrugBeanSch> CREATOR = new Creator<DrugBeanSch>() {
		@Override
		public DrugBeanSch createFromParcel(Parcel in) {
			return new DrugBeanSch(in);
		}

		@Override
		public DrugBeanSch[] newArray(int size) {
			return new DrugBeanSch[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must mirror the constructor. A field added here has to be read back at the same position
		// there.
		dest.writeLong(id);
		dest.writeString(cnName);
		dest.writeString(commonName);
		dest.writeString(showName);
		dest.writeString(company);
		dest.writeString(vsName);
		dest.writeString(yb);
		dest.writeString(cf);
		dest.writeString(createDate);
		dest.writeInt(type);
	}
}
