/*
 * Carries the detail of one interaction result between name1 and name2, with levels, mechanism,
 * influence, measures and two descriptions, and is Parcelable. The field order in writeToParcel
 * and the Parcel constructor is the format documented above, with ints and strings interleaved.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceled as literatureLevel, measures, level, id, mechanism, description1, description2,
 * influence, name1, name2.
 */
public class DrugInteractionResultItem implements Parcelable {

    public int literatureLevel;
    public String measures;
    public int level;
    public int id;
    public String mechanism;
    public String description1;
    public String description2;
    public String influence;
    public String name1;
    public String name2;

    @Override
    public String toString() {
        // Omits the text fields (measures, mechanism, descriptions, influence). This keeps log
        // lines short but leaves those fields out of debug output.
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The interleaving matters: literatureLevel, level and id are ints at positions one, three
        // and four. The reader must call readInt at exactly those steps, or every later string
        // decodes wrongly.
        dest.writeInt(this.literatureLevel);
        dest.writeString(this.measures);
        dest.writeInt(this.level);
        dest.writeInt(this.id);
        dest.writeString(this.mechanism);
        dest.writeString(this.description1);
        dest.writeString(this.description2);
        dest.writeString(this.influence);
        dest.writeString(this.name1);
        dest.writeString(this.name2);
    }

    public DrugInteractionResultItem() {
    }

    protected DrugInteractionResultItem(Parcel in) {
        // Mirrors writeToParcel field for field, so change the two methods together.
        this.literatureLevel = in.readInt();
        this.measures = in.readString();
        this.level = in.readInt();
        this.id = in.readInt();
        this.mechanism = in.readString();
        this.description1 = in.readString();
        this.description2 = in.readString();
        this.influence = in.readString();
        this.name1 = in.readString();
        this.name2 = in.readString();
    }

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
