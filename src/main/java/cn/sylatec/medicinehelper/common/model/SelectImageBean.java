/*
 * Holds an image data string and its selection flag, and can be passed between Android components
 * as a Parcelable. The constructor that reads a Parcel and writeToParcel must use the same field
 * order: string first, then one byte for the flag.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectImageBean implements Parcelable{
    public String imgDataStream;
    public boolean isSelected;

    public SelectImageBean() {
    }

    protected SelectImageBean(Parcel in) {
        imgDataStream = in.readString();
        // The flag travels as one byte, and any nonzero byte reads back as selected.
        isSelected = in.readByte() != 0;
    }

    public static final Creator<SelectImageBean> CREATOR = new Creator<SelectImageBean>() {
        @Override
        public SelectImageBean createFromParcel(Parcel in) {
            return new SelectImageBean(in);
        }

        @Override
        public SelectImageBean[] newArray(int size) {
            return new SelectImageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writing must stay in the same order as the Parcel constructor reads, or the fields will
        // be swapped on restore.
        parcel.writeString(imgDataStream);
        parcel.writeByte((byte) (isSelected ? 1 : 0));
    }
}
