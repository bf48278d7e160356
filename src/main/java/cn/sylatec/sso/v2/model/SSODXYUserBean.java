/*
 * Parcelable, so bound accounts can be passed in a Bundle or Intent. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package cn.sylatec.sso.v2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account bound to a WeChat identity; ticket logs in as it.
 */
public class SSODXYUserBean implements Parcelable {
    public String username;
    public String nickname;
    public String ticket;
    public String ucAvatar;
    public long regTime;
    public boolean mostActive;
    public boolean selected;

    public SSODXYUserBean() {
    }

    /**
     * The read order must match writeToParcel field by field; changing one side alone shifts every
     * later value into the wrong field.
     */
    protected SSODXYUserBean(Parcel in) {
        username = in.readString();
        nickname = in.readString();
        ticket = in.readString();
        ucAvatar = in.readString();
        regTime = in.readLong();
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        mostActive = in.readByte() != 0;
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(ticket);
        dest.writeString(ucAvatar);
        dest.writeLong(regTime);
        dest.writeByte((byte) (mostActive ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its name, CREATOR, to rebuild instances from a Parcel, so it
     * must stay public static final.
     */
    public static final Creator<SSODXYUserBean> CREATOR = new Creator<SSODXYUserBean>() {
        @Override
        public SSODXYUserBean createFromParcel(Parcel in) {
            return new SSODXYUserBean(in);
        }

        @Override
        public SSODXYUserBean[] newArray(int size) {
            return new SSODXYUserBean[size];
        }
    };
}
