/*
 * A drug the user is interested in, with names, company, id and type, parcelable so it can be
 * passed between Android components.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InterestedDrug implements Parcelable {
    public String commonName;
    public String showName;
    public String company;
    public String name;
    public long id;
    public int type;

    /**
     * Rebuilds instances through the Parcel constructor; newArray returns an array of nulls of the
     * requested size.
     */
    public static final Creator<InterestedDrug> CREATOR = new Creator<InterestedDrug>() {
        @Override
        public InterestedDrug createFromParcel(Parcel source) {
            return new InterestedDrug(source);
        }

        @Override
        public InterestedDrug[] newArray(int size) {
            return new InterestedDrug[size];
        }
    };

    /**
     * Reads commonName, company, name, id, showName and type in the order writeToParcel writes them. Reordering
     * either method breaks the other.
     */
    protected InterestedDrug(Parcel in) {
        this.commonName = in.readString();
        this.company = in.readString();
        this.name = in.readString();
        this.id = in.readLong();
        this.showName = in.readString();
        this.type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.commonName);
        dest.writeString(this.company);
        dest.writeString(this.name);
        // id is the only long, so the readLong in the fourth position depends on it being written
        // fourth.
        dest.writeLong(this.id);
        dest.writeString(this.showName);
        dest.writeInt(this.type);
    }
}
