/*
 * Describes an interaction between two named drugs, with a title, a display name and an integer
 * level, and is Parcelable. writeToParcel and the Parcel constructor use the same order: id,
 * title, name1, name2, showName, then level as an int.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 药物互相作用数据
 */
public class DrugInteraction implements Parcelable {

    public String id;
    /**
     * 药物互相作用中文说明
     */
    public String title;
    /**
     * 第一种药名
     */
    public String name1;
    /**
     * 第二种药名
     */
    public String name2;
    /**
     * 显示的药名
     */
    public String showName;
    /**
     * 显示的等级
     */
    public int level;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.name1);
        dest.writeString(this.name2);
        dest.writeString(this.showName);
        // level is written last with writeInt, so the constructor must read it last with readInt.
        // Reading a string at that point would misalign the parcel.
        dest.writeInt(this.level);
    }

    public DrugInteraction() {
    }

    protected DrugInteraction(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.name1 = in.readString();
        this.name2 = in.readString();
        this.showName = in.readString();
        this.level = in.readInt();
    }

    public static final Parcelable.Creator<DrugInteraction> CREATOR = new Parcelable.Creator<DrugInteraction>() {
        @Override
        public DrugInteraction createFromParcel(Parcel source) {
            return new DrugInteraction(source);
        }

        @Override
        public DrugInteraction[] newArray(int size) {
            return new DrugInteraction[size];
        }
    };

    @Override
    public String toString() {
        return "DrugInteraction{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", name1='" + name1 + '\'' +
                ", name2='" + name2 + '\'' +
                ", displayName='" + showName + '\'' +
                ", level=" + level +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
