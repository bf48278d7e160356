/*
 * Groups compatibility findings into three lists of DrugCompatibilityBean, one per kind named in
 * the field comments, and makes the whole set Parcelable so it can be handed between components.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Description: 配伍返回结果
 */
public class DrugCompatibilityResult implements Parcelable {
    public ArrayList<DrugCompatibilityBean> solution;//双溶
    public ArrayList<DrugCompatibilityBean> ysite;//Y型
    public ArrayList<DrugCompatibilityBean> admix;//混合营养液

    @Override
    public String toString() {
        return "DrugCompatibilityResult{" +
                "solution=" + solution +
                ", ysite=" + ysite +
                ", admix=" + admix +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList flattens each bean with its own writeToParcel. A null list is written as
        // a -1 marker and read back as null, not as an empty list.
        dest.writeTypedList(this.solution);
        dest.writeTypedList(this.ysite);
        dest.writeTypedList(this.admix);
    }

    public DrugCompatibilityResult() {
    }

    protected DrugCompatibilityResult(Parcel in) {
        // Lists are read in the order solution, ysite, admix to match writeToParcel, and each
        // element is rebuilt through DrugCompatibilityBean.CREATOR.
        this.solution = in.createTypedArrayList(DrugCompatibilityBean.CREATOR);
        this.ysite = in.createTypedArrayList(DrugCompatibilityBean.CREATOR);
        this.admix = in.createTypedArrayList(DrugCompatibilityBean.CREATOR);
    }

    public static final Parcelable.Creator<DrugCompatibilityResult> CREATOR = new Parcelable.Creator<DrugCompatibilityResult>() {
        @Override
        public DrugCompatibilityResult createFromParcel(Parcel source) {
            return new DrugCompatibilityResult(source);
        }

        @Override
        public DrugCompatibilityResult[] newArray(int size) {
            return new DrugCompatibilityResult[size];
        }
    };
}
