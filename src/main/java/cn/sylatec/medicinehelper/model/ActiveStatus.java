/*
 * Carries the answer to an activation-status query: whether an activation exists, plus its code,
 * date, error and message. It is Parcelable so it can be passed between Android components, and it
 * declares only the protected Parcel constructor.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActiveStatus implements Parcelable {
    public boolean have_active;

    public String active_code;

    public String date;

    public String error;

    public String message;

    public static final Creator<ActiveStatus> CREATOR = new Creator<ActiveStatus>() {
        @Override
        public ActiveStatus createFromParcel(Parcel source) {
            return new ActiveStatus(source);
        }

        @Override
        public ActiveStatus[] newArray(int size) {
            return new ActiveStatus[size];
        }
    };

    /**
     * Reads five values in the same order writeToParcel writes them: first the have_active byte,
     * then four strings.
     */
    protected ActiveStatus(Parcel in) {
        this.have_active = in.readByte() != 0;
        this.active_code = in.readString();
        this.date = in.readString();
        this.error = in.readString();
        this.message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.have_active ? (byte) 1 : (byte) 0);
        dest.writeString(this.active_code);
        dest.writeString(this.date);
        dest.writeString(this.error);
        dest.writeString(this.message);
    }

}
