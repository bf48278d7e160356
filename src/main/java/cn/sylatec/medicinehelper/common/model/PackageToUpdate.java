/*
 * Describes one package update (an id, two package paths and start and end strings) that can be
 * passed between Android components as a Parcelable.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageToUpdate implements Parcelable {
    public int id;
    public String basePkgPath;
    public String extraPkgPath;
    public String start;
    public String end;

    /**
     * The only constructor is private, so outside this class instances come from CREATOR. Fields
     * are read in exactly the order writeToParcel writes them, and a change to one method must be
     * mirrored in the other or values land in the wrong fields.
     */
    private PackageToUpdate(Parcel in) {
        id = in.readInt();
        basePkgPath = in.readString();
        extraPkgPath = in.readString();
        start = in.readString();
        end = in.readString();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(basePkgPath);
        dest.writeString(extraPkgPath);
        dest.writeString(start);
        dest.writeString(end);
    }

    /**
     * Required by the Parcelable contract; the framework uses it to rebuild single objects and
     * typed arrays from a Parcel.
     */
    public static final Creator<PackageToUpdate> CREATOR = new Creator<PackageToUpdate>() {
        @Override public PackageToUpdate createFromParcel(Parcel in) {
            return new PackageToUpdate(in);
        }

        @Override public PackageToUpdate[] newArray(int size) {
            return new PackageToUpdate[size];
        }
    };

    @Override public String toString() {
        return "PackageToUpdate{" +
                "id=" + id +
                ", basePkgPath='" + basePkgPath + '\'' +
                ", extraPkgPath='" + extraPkgPath + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                '}';
    }
}
