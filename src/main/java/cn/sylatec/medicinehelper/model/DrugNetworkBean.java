/*
 * Drug entry received from the network, parcelable so it can be passed between Android components.
 * Only the protected Parcel constructor is declared, and it reads the fields in the same order
 * writeToParcel writes them.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugNetworkBean implements Parcelable {

    public static final Creator<DrugNetworkBean> CREATOR = new Creator<DrugNetworkBean>() {
        @Override
        public DrugNetworkBean createFromParcel(Parcel source) {
            return new DrugNetworkBean(source);
        }

        @Override
        public DrugNetworkBean[] newArray(int size) {
            return new DrugNetworkBean[size];
        }
    };
    /**
     * yb and cf are parcelled right after vsName, not in declaration order, and both sides must
     * keep that position.
     */
    public String yb;
    public String cf;
    /**
     * ID
     */
    public long id;
    /**
     * 中文名
     */
    public String cnName;
    /**
     * 通用名
     */
    public String commonName;
    /**
     * 展示名字
     */
    public String showName;
    /**
     * 生产商
     */
    public String company;
    public String vsName;
    public String createDate;
    /**
     * 类型
     */
    public int type;

    /**
     * The order is id, cnName, commonName, showName, company, vsName, yb, cf, createDate, type. A
     * mismatch with writeToParcel shifts every later value; for example, reading yb before vsName
     * would put the vsName string into yb.
     */
    protected DrugNetworkBean(Parcel in) {
        this.id = in.readLong();
        this.cnName = in.readString();
        this.commonName = in.readString();
        this.showName = in.readString();
        this.company = in.readString();
        this.vsName = in.readString();
        this.yb = in.readString();
        this.cf = in.readString();
        this.createDate = in.readString();
        this.type = in.readInt();
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.cnName);
        dest.writeString(this.commonName);
        dest.writeString(this.showName);
        dest.writeString(this.company);
        dest.writeString(this.vsName);
        dest.writeString(this.yb);
        dest.writeString(this.cf);
        dest.writeString(this.createDate);
        dest.writeInt(this.type);
    }
}
