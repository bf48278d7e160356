/*
 * Holds one activation result (active flag, expiry, type, code, device name, message and status)
 * and lets it pass between Android components as a Parcelable. CREATOR rebuilds an instance
 * through the Parcel constructor, which must read the fields in exactly the order writeToParcel
 * writes them.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Active implements Parcelable {
    public boolean active;

    public String expire_date;

    public int type;

    public String date;

    public String active_code;

    public String deveice_name;

    public String message;

    public int status;

    /**
     * The framework uses this to unparcel; newArray only allocates an array of nulls of the given
     * size.
     */
    public static final Creator<Active> CREATOR = new Creator<Active>() {
        @Override
        public Active createFromParcel(Parcel source) {
            return new Active(source);
        }

        @Override
        public Active[] newArray(int size) {
            return new Active[size];
        }
    };

    public Active() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as one byte, 1 or 0, and the constructor turns any nonzero byte
        // back into true.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.expire_date);
        dest.writeInt(this.type);
        dest.writeString(this.date);
        dest.writeString(this.active_code);
        dest.writeString(this.deveice_name);
        dest.writeString(this.message);
        dest.writeInt(this.status);
    }

    protected Active(Parcel in) {
        this.active = in.readByte() != 0;
        this.expire_date = in.readString();
        this.type = in.readInt();
        this.date = in.readString();
        this.active_code = in.readString();
        this.deveice_name = in.readString();
        this.message = in.readString();
        this.status = in.readInt();
    }
}
