/*
 * Carries update information, a flag, a count, a last-update time string and a data string, and
 * can be passed through a Parcel.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Update implements Parcelable {
    public boolean have_update;
    public int num;
    public String last_update_time;
    public String data;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(
            Parcel dest,
            int flags) {
        // have_update is not written, so it reads back false after unparceling; the other three
        // fields are written in the order createFromParcel reads them.
        dest.writeInt(num);
        dest.writeString(last_update_time);
        dest.writeString(data);
    }

    public static final Creator<Update> CREATOR = new Creator<Update>() {

        @Override
        public Update createFromParcel(Parcel source) {
            // Built through the implicit default constructor and filled field by field rather than
            // through a Parcel constructor.
            Update u = new Update();
            u.num = source.readInt();
            u.last_update_time = source.readString();
            u.data = source.readString();
            return u;
        }

        @Override
        public Update[] newArray(int size) {
            return new Update[size];
        }
    };
}
