/*
 * Parcelable summary of an interaction between two drugs, name1 and name2, with an id, title,
 * display name and an int level. Instances can be built empty or rebuilt from a Parcel, and
 * toString prints every field.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 药物相互作用详情
 */
public class DrugInteraction implements Parcelable {
    public String id;
    public String title;
    public String name1;
    public String name2;
    public String showName;
    public int level;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.name1);
        dest.writeString(this.name2);
        dest.writeString(this.showName);
        dest.writeInt(this.level);
    }

    public DrugInteraction() {
    }

    /**
     * Reads the five strings and then level in exactly the order writeToParcel writes them. A null
     * string round-trips as null, and level defaults to 0 only when built by the empty
     * constructor.
     */
    protected DrugInteraction(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.name1 = in.readString();
        this.name2 = in.readString();
        this.showName = in.readString();
        this.level = in.readInt();
    }

    /**
     * The framework calls this to rebuild single instances and typed arrays when the object comes
     * out of a Parcel.
     */
    public static final Creator<DrugInteraction> CREATOR = new Creator<DrugInteraction>() {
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
                ", showName='" + showName + '\'' +
                ", level=" + level +
                '}';
    }
}
