/*
 * Carries one disease record: its id, its name, and its treatment, definition, diagnosis and
 * differential texts. All six fields are parceled.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 病种
 */
public class DiseaseBean implements Parcelable{
    public long id;
    public String disease_name_cn;
    public String treatment;
    public String defination;
    public String diagnosis;
    public String differential;
    public DiseaseBean() {
    }

    /**
     * Reads id as a long, then five strings, in the order writeToParcel writes them. Both methods
     * must change together, or every later field is read into the wrong slot.
     */
    protected DiseaseBean(Parcel in) {
        id = in.readLong();
        disease_name_cn = in.readString();
        treatment = in.readString();
        defination = in.readString();
        diagnosis = in.readString();
        differential = in.readString();
    }

    /**
     * The parcel constructor is protected, so other code rebuilds instances from a parcel through
     * this CREATOR.
     */
    public static final Creator<DiseaseBean> CREATOR = new Creator<DiseaseBean>() {
        @Override
        public DiseaseBean createFromParcel(Parcel in) {
            return new DiseaseBean(in);
        }

        @Override
        public DiseaseBean[] newArray(int size) {
            return new DiseaseBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(disease_name_cn);
        dest.writeString(treatment);
        dest.writeString(defination);
        dest.writeString(diagnosis);
        dest.writeString(differential);
    }
}
