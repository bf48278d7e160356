/*
 * Parcelable drug search record, so entries can travel between Android components. The constructor
 * and writeToParcel move the same ten fields in the same order. Any new field must be written and
 * read at the same position in both.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugBeanSch implements Parcelable {
    public long id; // 药品id (唯一)
    public String cnName; // 药品中文名
    public String commonName; // 药品商品名
    public String showName; // 页面显示的药品名称
    public String company; // 药品厂商
    public String vsName; // 药品通用名
    public String yb; // 药品医保标示
    public String cf; // 剂型
    public String createDate; // 药品出产日期
    public int type; //药品的属性，中药or西药


    /**
     * The only constructor reads from a Parcel. Fields are read in exactly the order writeToParcel
     * writes them, since a Parcel stores no field names and one mismatch shifts every later value.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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

    /**
     * The framework uses this to rebuild instances and typed arrays from a Parcel; it must be
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<DrugBeanSch> CREATOR = new Creator<DrugBeanSch>() {
        @Override
        public DrugBeanSch createFromParcel(Parcel source) {
            return new DrugBeanSch(source);
        }

        @Override
        public DrugBeanSch[] newArray(int size) {
            return new DrugBeanSch[size];
        }
    };

}
