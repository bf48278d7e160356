/*
 * Holds a drug compatibility entry with one set of id, name and pinyin, two paired sets of the
 * same, an id, s and n. All twelve fields are parceled.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 药物相互兼容性
 */
public class DrugCompatibilityBean implements Parcelable{
	public int s;
	public long innId;
	public String n;
	public String pinyin;
	public String innName;
	public long innId1;
	public long innId2;
	public String pinyin1;
	public String pinyin2;
	public String innName1;
	public String innName2;
	public long id;

    public DrugCompatibilityBean() {
    }

    /**
     * The read order is s as an int, innId as a long, three strings, innId1 and innId2 as longs,
     * four strings, and finally id as a long. Each read must use the same width as its write,
     * since a readInt in place of a readLong would misalign every later field.
     */
    protected DrugCompatibilityBean(Parcel in) {
        s = in.readInt();
        innId = in.readLong();
        n = in.readString();
        pinyin = in.readString();
        innName = in.readString();
        innId1 = in.readLong();
        innId2 = in.readLong();
        pinyin1 = in.readString();
        pinyin2 = in.readString();
        innName1 = in.readString();
        innName2 = in.readString();
        id = in.readLong();
    }

    public static final Creator<DrugCompatibilityBean> CREATOR = new Creator<DrugCompatibilityBean>() {
        @Override
        public DrugCompatibilityBean createFromParcel(Parcel in) {
            return new DrugCompatibilityBean(in);
        }

        @Override
        public DrugCompatibilityBean[] newArray(int size) {
            return new DrugCompatibilityBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(s);
        dest.writeLong(innId);
        dest.writeString(n);
        dest.writeString(pinyin);
        dest.writeString(innName);
        dest.writeLong(innId1);
        dest.writeLong(innId2);
        dest.writeString(pinyin1);
        dest.writeString(pinyin2);
        dest.writeString(innName1);
        dest.writeString(innName2);
        dest.writeLong(id);
    }
}
