/*
 * Groups drug compatibility findings into three lists, one per mixing context named in the field
 * comments, and carries them between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor handle the lists in one fixed order, solution then ysite then admix, and
 * CREATOR builds instances from that stream.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DrugCompatibilityResult implements Parcelable {


    // 溶媒
    public ArrayList<DrugCompatibilityBean> solution;
    // y型输液
    public ArrayList<DrugCompatibilityBean> ysite;
    // 混合溶液
    public ArrayList<DrugCompatibilityBean> admix;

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
        // Each typed list is written as a length followed by its elements. A null list is written
        // as length -1, which createTypedArrayList turns back into null rather than an empty list.
        dest.writeTypedList(this.solution);
        dest.writeTypedList(this.ysite);
        dest.writeTypedList(this.admix);
    }

    public DrugCompatibilityResult() {
    }

    protected DrugCompatibilityResult(Parcel in) {
        // Reads must follow the write order exactly. Swapping two of these lines would put one
        // context's entries into another field without any error.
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
