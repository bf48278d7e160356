package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable list entry for an exam item with item and category ids, a title and two tag strings.
 */
public class MedicalExamListItem implements Parcelable {
	public long itemId;
	public long categoryId;
	public String title;
	public String charTag;
	public String tag;


	public MedicalExamListItem() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.itemId);
		dest.writeLong(this.categoryId);
		dest.writeString(this.title);
		// tag is written before charTag, the reverse of their declaration order. The Parcel
		// constructor reads them in this same order, and the two sides must stay matched, because
		// both are strings and a swap would produce no error.
		dest.writeString(this.tag);
		dest.writeString(this.charTag);
	}

	protected MedicalExamListItem(Parcel in) {
		this.itemId = in.readLong();
		this.categoryId = in.readLong();
		this.title = in.readString();
		this.tag = in.readString();
		this.charTag = in.readString();
	}

	public static final Parcelable.Creator<MedicalExamListItem> CREATOR = new Parcelable.Creator<MedicalExamListItem>() {
		@Override
		public MedicalExamListItem createFromParcel(Parcel source) {
			return new MedicalExamListItem(source);
		}

		@Override
		public MedicalExamListItem[] newArray(int size) {
			return new MedicalExamListItem[size];
		}
	};
}
