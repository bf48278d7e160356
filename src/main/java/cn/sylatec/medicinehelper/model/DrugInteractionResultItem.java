/*
 * Parcelable detail of one drug-drug interaction result: the two drug names, risk and literature
 * levels, an id, and text fields for mechanism, both descriptions, influence and measures. The
 * write order documented on writeToParcel is the contract the Parcel constructor must follow.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 药物相互作用动作结果
 */
public class DrugInteractionResultItem implements Parcelable {
    public int literatureLevel;
    public String measures;
    public int level;//风险级别
    public int id;
    public String name1;
    public String name2;
    public String mechanism;
    public String description1;
    public String description2;
    public String influence;

    /**
     * Prints only the levels, id and names; measures, mechanism, both descriptions and influence
     * are left out of the output.
     */
    @Override
    public String toString() {
        return "DrugInteractionResultItem{" +
                "literatureLevel=" + literatureLevel +
                ", level=" + level +
                ", id=" + id +
                ", name1='" + name1 + '\'' +
                ", name2='" + name2 + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is literatureLevel, measures, level, id, name1, name2, mechanism, description1,
     * description2, influence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.literatureLevel);
        dest.writeString(this.measures);
        dest.writeInt(this.level);
        dest.writeInt(this.id);
        dest.writeString(this.name1);
        dest.writeString(this.name2);
        dest.writeString(this.mechanism);
        dest.writeString(this.description1);
        dest.writeString(this.description2);
        dest.writeString(this.influence);
    }

    /**
     * Leaves the int fields at 0 and the text fields null.
     */
    public DrugInteractionResultItem() {
    }

    /**
     * Must follow the documented write order. For example, level and id are both ints read back to
     * back, so swapping their reads would silently exchange the two values instead of failing.
     */
    protected DrugInteractionResultItem(Parcel in) {
        this.literatureLevel = in.readInt();
        this.measures = in.readString();
        this.level = in.readInt();
        this.id = in.readInt();
        this.name1 = in.readString();
        this.name2 = in.readString();
        this.mechanism = in.readString();
        this.description1 = in.readString();
        this.description2 = in.readString();
        this.influence = in.readString();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor and sizes arrays for typed-list
     * reads.
     */
    public static final Parcelable.Creator<DrugInteractionResultItem> CREATOR = new Parcelable.Creator<DrugInteractionResultItem>() {
        @Override
        public DrugInteractionResultItem createFromParcel(Parcel source) {
            return new DrugInteractionResultItem(source);
        }

        @Override
        public DrugInteractionResultItem[] newArray(int size) {
            return new DrugInteractionResultItem[size];
        }
    };
}
