/*
 * Holds one compatibility study record as thirteen nullable strings and makes it Parcelable.
 * writeToParcel writes every field with writeString, and the Parcel constructor reads them back in
 * the same sequence, so the two methods together define one positional format.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugCompatibilitySingleResult implements Parcelable {

    /**
     * Every field, including value1/value2 and title1/title2, is a plain String with no
     * validation, so a null here stays null after parceling.
     */
    public String studyPeriod;
    public String container;
    public String name;
    public String storage;
    public String physical;
    public String stability;
    public String status;
    public String value1;
    public String value2;
    public String title1;
    public String title2;
    public String test;
    public String nameValue;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: a field added to the class must be written and read at the same position
        // in both methods, or every later field shifts by one.
        dest.writeString(this.studyPeriod);
        dest.writeString(this.container);
        dest.writeString(this.name);
        dest.writeString(this.storage);
        dest.writeString(this.physical);
        dest.writeString(this.stability);
        dest.writeString(this.status);
        dest.writeString(this.value1);
        dest.writeString(this.value2);
        dest.writeString(this.title1);
        dest.writeString(this.title2);
        dest.writeString(this.test);
        dest.writeString(this.nameValue);
    }

    public DrugCompatibilitySingleResult() {
    }

    protected DrugCompatibilitySingleResult(Parcel in) {
        // readString returns null wherever writeString was given null, so absent fields come back
        // as null.
        this.studyPeriod = in.readString();
        this.container = in.readString();
        this.name = in.readString();
        this.storage = in.readString();
        this.physical = in.readString();
        this.stability = in.readString();
        this.status = in.readString();
        this.value1 = in.readString();
        this.value2 = in.readString();
        this.title1 = in.readString();
        this.title2 = in.readString();
        this.test = in.readString();
        this.nameValue = in.readString();
    }

    public static final Creator<DrugCompatibilitySingleResult> CREATOR = new Creator<DrugCompatibilitySingleResult>() {
        @Override
        public DrugCompatibilitySingleResult createFromParcel(Parcel source) {
            return new DrugCompatibilitySingleResult(source);
        }

        @Override
        public DrugCompatibilitySingleResult[] newArray(int size) {
            return new DrugCompatibilitySingleResult[size];
        }
    };
}
