/*
 * Represents one search result and can be passed between Android components as a Parcelable. The
 * Parcel constructor reads fields in the exact order writeToParcel writes them. displayName and
 * atc are left out of both, so they come back null after a round trip.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

public class SearchItemEntity implements Parcelable {

    public int type;
    //药品
    public String companyName;

    public String drugId;

    public String dosages;

    public String dosage;

    public String innId;
    //疾病
    public String diseaseId;
    //疾病名称
    public String diseaseName;

    /**
     * Not written to the Parcel, so it is null after unparceling.
     */
    public SpannableString displayName;
    public boolean localSign;
    public String standardForm;

    public long origid;

    public int detailState;

    /**
     * Also not parceled; null on the receiving side.
     */
    public String atc;

    public SearchItemEntity() {
    }

    /**
     * Any detailState other than -1 counts as present locally; a freshly built instance has 0, so
     * it also reports true until detailState is set to -1.
     */
    public boolean localExist() {
        if (detailState != -1) {
            return true;
        } else {
            return false;
        }
    }

    protected SearchItemEntity(Parcel in) {
        type = in.readInt();
        companyName = in.readString();
        drugId = in.readString();
        dosages = in.readString();
        dosage = in.readString();
        innId = in.readString();
        diseaseId = in.readString();
        diseaseName = in.readString();
        // localSign travels as one byte, written as 1 or 0; any non-zero byte reads back as true.
        localSign = in.readByte() != 0;
        standardForm = in.readString();
        origid = in.readLong();
        detailState = in.readInt();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(companyName);
        dest.writeString(drugId);
        dest.writeString(dosages);
        dest.writeString(dosage);
        dest.writeString(innId);
        dest.writeString(diseaseId);
        dest.writeString(diseaseName);
        dest.writeByte((byte) (localSign ? 1 : 0));
        dest.writeString(standardForm);
        dest.writeLong(origid);
        dest.writeInt(detailState);
    }

    public static final Creator<SearchItemEntity> CREATOR = new Creator<SearchItemEntity>() {
        @Override public SearchItemEntity createFromParcel(Parcel in) {
            return new SearchItemEntity(in);
        }

        @Override public SearchItemEntity[] newArray(int size) {
            return new SearchItemEntity[size];
        }
    };
}
