/*
 * Parcelable tag made of id, name, URL and description strings, carried inside NewsTopicItem's
 * parcel. The only declared constructor is private and reads a Parcel; CREATOR calls it to rebuild
 * instances.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Stag implements Parcelable {
    public String tagid;
    public String tagName;
    public String url;
    public String desc;

    private Stag(Parcel in) {
        tagid = in.readString();
        tagName = in.readString();
        url = in.readString();
        desc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order matches the private constructor's read order, so change both together.
        dest.writeString(tagid);
        dest.writeString(tagName);
        dest.writeString(url);
        dest.writeString(desc);
    }

    public static final Creator<Stag> CREATOR = new Creator<Stag>() {

        @Override
        public Stag createFromParcel(Parcel in) {
            return new Stag(in);
        }

        @Override
        public Stag[] newArray(int size) {
            return new Stag[size];
        }
    };
}
