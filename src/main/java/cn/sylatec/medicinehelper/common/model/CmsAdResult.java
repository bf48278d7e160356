/*
 * Top-level ad response with a success flag, a CmsAdMsg and a status code, parceled in that order
 * as a byte, a nested Parcelable and an int.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * cms_ad_result
 */
public class CmsAdResult implements Parcelable{
	public boolean success;
	public CmsAdMsg message;
	public int status;

	public CmsAdResult() {
	}

	protected CmsAdResult(Parcel in) {
		success = in.readByte() != 0;
		// readParcelable uses CmsAdMsg's class loader to rebuild the nested object from the class
		// name that writeParcelable stores ahead of it.
		message = in.readParcelable(CmsAdMsg.class.getClassLoader());
		status = in.readInt();
	}

	public static final Creator<CmsAdResult> CREATOR = new Creator<CmsAdResult>() {
		@Override
		public CmsAdResult createFromParcel(Parcel in) {
			return new CmsAdResult(in);
		}

		@Override
		public CmsAdResult[] newArray(int size) {
			return new CmsAdResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Stores the boolean as 1 or 0, and the constructor turns any nonzero byte back into true.
		dest.writeByte((byte) (success ? 1 : 0));
		dest.writeParcelable(message, flags);
		dest.writeInt(status);
	}
}
