/*
 * Favorited item holding a title, year, magazine, dates, description, drug type and cache flag,
 * which can be parcelled between Android components. writeToParcel and the Parcel constructor use
 * one shared order.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FavoriteBean implements Parcelable {

    public static final Creator<FavoriteBean> CREATOR = new Creator<FavoriteBean>() {
        @Override
        public FavoriteBean createFromParcel(Parcel source) {
            return new FavoriteBean(source);
        }

        @Override
        public FavoriteBean[] newArray(int size) {
            return new FavoriteBean[size];
        }
    };
    public long id;

    public String title;

    public String year;

    public String magazine;

    public String createDate;

    public String modifyDate;

    public String desc;

    public int drugType;

    /**
     * 是否已被缓存
     */
    public boolean isCached;

    public FavoriteBean() {
    }

    /**
     * Reads id, title, year, magazine, createDate and modifyDate, then the isCached byte, then
     * desc and drugType. isCached sits before desc rather than where it is declared, and both
     * sides must keep that.
     */
    protected FavoriteBean(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.year = in.readString();
        this.magazine = in.readString();
        this.createDate = in.readString();
        this.modifyDate = in.readString();
        this.isCached = in.readByte() != 0;
        this.desc = in.readString();
        this.drugType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.year);
        dest.writeString(this.magazine);
        dest.writeString(this.createDate);
        dest.writeString(this.modifyDate);
        // isCached goes out as 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.isCached ? (byte) 1 : (byte) 0);
        dest.writeString(this.desc);
        dest.writeInt(this.drugType);
    }
}
