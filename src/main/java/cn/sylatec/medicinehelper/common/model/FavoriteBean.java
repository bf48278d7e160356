/*
 * Carries the shared metadata of a favorite entry and makes it Parcelable. getShowingMakerInfo
 * picks one display string from the source fields. writeToParcel and the Parcel constructor share
 * one field order, with the boolean isCached stored as a byte.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 任何一种收藏，都需要包含的基本信息
 * 不包含真实的收藏内容，仅是基本信息
 */
public class FavoriteBean implements Parcelable {

    public long id;
    public String title;
    public String year;
    public String magazine;
    public String createDate;
    public String modifyDate;
    public String author;
    public String maker;
    public String publishDate;
    public boolean isCached;
    public int downloadStatus;
    public String desc;
    public int drugType;

    public FavoriteBean() {
    }

    /**
     * 依次取 maker、magazine、author、desc 中第一个非空的值
     */
    public String getShowingMakerInfo() {
        // TextUtils.isEmpty treats both null and "" as empty, but a string of spaces counts as
        // present and wins. Example: maker null, magazine "", author "X" returns "X".
        if (!TextUtils.isEmpty(maker)) {
            return maker;
        }
        if (!TextUtils.isEmpty(magazine)) {
            return magazine;
        }
        if (!TextUtils.isEmpty(author)) {
            return author;
        }
        if (!TextUtils.isEmpty(desc)) {
            return desc;
        }
        // Falls back to an empty string, so this method never returns null.
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the parcel format. A new field must go at the same position in the
        // Parcel constructor, or all later reads shift.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.year);
        dest.writeString(this.magazine);
        dest.writeString(this.createDate);
        dest.writeString(this.modifyDate);
        dest.writeString(this.author);
        dest.writeString(this.maker);
        dest.writeString(this.publishDate);
        // The boolean is written as byte 1 or 0, and the constructor turns any nonzero byte back
        // into true.
        dest.writeByte(this.isCached ? (byte) 1 : (byte) 0);
        dest.writeInt(this.downloadStatus);
        dest.writeString(this.desc);
        dest.writeInt(this.drugType);
    }

    protected FavoriteBean(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.year = in.readString();
        this.magazine = in.readString();
        this.createDate = in.readString();
        this.modifyDate = in.readString();
        this.author = in.readString();
        this.maker = in.readString();
        this.publishDate = in.readString();
        this.isCached = in.readByte() != 0;
        this.downloadStatus = in.readInt();
        this.desc = in.readString();
        this.drugType = in.readInt();
    }

    public static final Parcelable.Creator<FavoriteBean> CREATOR = new Parcelable.Creator<FavoriteBean>() {
        @Override
        public FavoriteBean createFromParcel(Parcel source) {
            return new FavoriteBean(source);
        }

        @Override
        public FavoriteBean[] newArray(int size) {
            return new FavoriteBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
