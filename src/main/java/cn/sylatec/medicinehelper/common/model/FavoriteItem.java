/*
 * Holds one favorite's content (title, body, date, a category list and a chosen category) plus
 * source fields, and makes it Parcelable. CateListBean is the nested category type. It bases
 * equals and hashCode on both cateId and cateName, so categories compare by value in lists, sets
 * and map keys.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FavoriteItem implements Parcelable {

    // 基础数据
    public String title;
    public String body;
    public String createDate;

    public ArrayList<CateListBean> cateList;
    public CateListBean realCate;


    /**
     * cached, type, publishUnit, publishTime, year and magazine are not written by writeToParcel.
     * An instance rebuilt from a parcel therefore has them at false, 0 or null.
     */
    public boolean cached;

    public int type;
    public String publishUnit;
    public String publishTime;
    public String year;
    public String magazine;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.createDate);
        // writeList stores each element with a type tag, which is why the reader passes
        // CateListBean's class loader. A null list is written as length -1.
        dest.writeList(this.cateList);
        // realCate may be null. writeParcelable records that, and readParcelable returns null for
        // it.
        dest.writeParcelable(this.realCate, flags);
    }

    public FavoriteItem() {
    }

    protected FavoriteItem(Parcel in) {
        this.title = in.readString();
        this.body = in.readString();
        this.createDate = in.readString();
        // The list is created before readList fills it, so a cateList that was null on the writing
        // side comes back as an empty list, not null.
        this.cateList = new ArrayList<CateListBean>();
        in.readList(this.cateList, CateListBean.class.getClassLoader());
        this.realCate = in.readParcelable(CateListBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<FavoriteItem> CREATOR = new Parcelable.Creator<FavoriteItem>() {
        @Override
        public FavoriteItem createFromParcel(Parcel source) {
            return new FavoriteItem(source);
        }

        @Override
        public FavoriteItem[] newArray(int size) {
            return new FavoriteItem[size];
        }
    };

    @Override
    public String toString() {
        return "FavoriteItem{" +
                "title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", createDate='" + createDate + '\'' +
                ", cateList=" + cateList +
                ", realCate=" + realCate +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class CateListBean implements Parcelable {

        public long cateId;
        public String cateName;

        @Override
        public boolean equals(Object o) {
            // Equality needs the same concrete class, the same cateId and the same cateName, where
            // two null names also count as a match.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CateListBean that = (CateListBean) o;

            return cateId == that.cateId && (cateName != null ? cateName.equals
                    (that.cateName) : that.cateName == null);

        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits by XOR-ing its halves. Example: cateId 5 with a
            // null name gives 5, then 31*5+0 = 155.
            int result = (int) (cateId ^ (cateId >>> 32));
            result = 31 * result + (cateName != null ? cateName.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.cateId);
            dest.writeString(this.cateName);
        }

        public CateListBean() {
        }

        protected CateListBean(Parcel in) {
            this.cateId = in.readLong();
            this.cateName = in.readString();
        }

        public static final Parcelable.Creator<CateListBean> CREATOR = new Parcelable
                .Creator<CateListBean>() {
            @Override
            public CateListBean createFromParcel(Parcel source) {
                return new CateListBean(source);
            }

            @Override
            public CateListBean[] newArray(int size) {
                return new CateListBean[size];
            }
        };

        @Override
        public String toString() {
            return "CateListBean{" +
                    "cateId=" + cateId +
                    ", cateName='" + cateName + '\'' +
                    '}';
        }
    }


}
