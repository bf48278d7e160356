/*
 * Parcelable record of one compatibility finding between two ingredients (innId1 with n1, innId2
 * with n2), alongside a code s and a further id and name (innId, n). Its toString lists every
 * field.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 配伍详情
 */
public class DrugCompatibilityBean implements Parcelable {
    public int s;//双溶外观配伍型
    public long innId;
    public String n;
    public long innId1;
    public long innId2;
    public String n1;
    public String n2;

    @Override
    public String toString() {
        return "DrugCompatibilityBean{" +
                "s=" + s +
                ", innId=" + innId +
                ", n='" + n + '\'' +
                ", innId1=" + innId1 +
                ", innId2=" + innId2 +
                ", n1='" + n1 + '\'' +
                ", n2='" + n2 + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.s);
        dest.writeLong(this.innId);
        dest.writeString(this.n);
        dest.writeLong(this.innId1);
        dest.writeLong(this.innId2);
        dest.writeString(this.n1);
        dest.writeString(this.n2);
    }

    /**
     * Leaves ids and s at 0 and names null, for code that fills the public fields directly.
     */
    public DrugCompatibilityBean() {
    }

    /**
     * Reads in write order: int, long, string, long, long, string, string. Changing either side
     * alone corrupts every later field, and a null name round-trips as null.
     */
    protected DrugCompatibilityBean(Parcel in) {
        this.s = in.readInt();
        this.innId = in.readLong();
        this.n = in.readString();
        this.innId1 = in.readLong();
        this.innId2 = in.readLong();
        this.n1 = in.readString();
        this.n2 = in.readString();
    }

    public static final Parcelable.Creator<DrugCompatibilityBean> CREATOR = new Parcelable.Creator<DrugCompatibilityBean>() {
        @Override
        public DrugCompatibilityBean createFromParcel(Parcel source) {
            return new DrugCompatibilityBean(source);
        }

        @Override
        public DrugCompatibilityBean[] newArray(int size) {
            return new DrugCompatibilityBean[size];
        }
    };
}
