/*
 * A tag with id, name, URL and description, passed between components as a Parcelable; its only
 * constructor is private, so outside this class instances come only from CREATOR.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Stag implements Parcelable {

    public String tagid;
    public String tagName;
    public String url;
    public String desc;

    /**
     * Reads the four strings in the order writeToParcel writes them; reordering either side would
     * shift values into the wrong fields.
     */
    private Stag(Parcel in) {
        this.tagid = in.readString();
        this.tagName = in.readString();
        this.url = in.readString();
        this.desc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tagid);
        dest.writeString(this.tagName);
        dest.writeString(this.url);
        dest.writeString(this.desc);
    }

    public static final Creator<Stag> CREATOR = new Creator<Stag>() {
        @Override
        public Stag createFromParcel(Parcel source) {
            return new Stag(source);
        }

        @Override
        public Stag[] newArray(int size) {
            return new Stag[size];
        }
    };
}
