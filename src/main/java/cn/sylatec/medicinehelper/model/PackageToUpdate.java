/*
 * Parcelable description of a data package update: an id, base and extra package paths, and start
 * and end values kept as strings.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageToUpdate implements Parcelable {
    public int id;
    public String basePkgPath;
    public String extraPkgPath;
    public String start;
    public String end;

    /**
     * The only constructor is private and reads from a Parcel, so instances come through CREATOR.
     * It reads the id first and then the four strings, matching writeToParcel.
     */
    private PackageToUpdate(Parcel in) {
        this.id = in.readInt();
        this.basePkgPath = in.readString();
        this.extraPkgPath = in.readString();
        this.start = in.readString();
        this.end = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.basePkgPath);
        dest.writeString(this.extraPkgPath);
        dest.writeString(this.start);
        dest.writeString(this.end);
    }

    /**
     * As an anonymous class inside PackageToUpdate, it may call the private constructor, which
     * makes it the only way shown here to create instances.
     */
    public static final Creator<PackageToUpdate> CREATOR = new Creator<PackageToUpdate>() {
        @Override
        public PackageToUpdate createFromParcel(Parcel source) {
            return new PackageToUpdate(source);
        }

        @Override
        public PackageToUpdate[] newArray(int size) {
            return new PackageToUpdate[size];
        }
    };

    @Override
    public String toString() {
        return "PackageToUpdate{" +
                "id=" + id +
                ", basePkgPath='" + basePkgPath + '\'' +
                ", extraPkgPath='" + extraPkgPath + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                '}';
    }
}
