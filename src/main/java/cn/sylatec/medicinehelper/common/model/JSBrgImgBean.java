/*
 * Parcelable holder for image request settings: an id, a type code (TYPE_PHYSICIAN_CERTIFICATION
 * is 1), a maximum count, a float quality and a target width and height, along with realName and
 * url text. The Parcel constructor reads the int and float fields back in the exact order
 * writeToParcel writes them.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JSBrgImgBean implements Parcelable {

    public static final int TYPE_PHYSICIAN_CERTIFICATION = 1;
    public int id;
    public int type;
    public int maxNumber;
    public float quality;
    public String realName;
    public String url;
    public int width;
    public int height;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // quality is written as a float between int fields, so the reading side must call
        // readFloat at the same position.
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.maxNumber);
        dest.writeFloat(this.quality);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    protected JSBrgImgBean(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.maxNumber = in.readInt();
        this.quality = in.readFloat();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<JSBrgImgBean> CREATOR = new Parcelable.Creator<JSBrgImgBean>() {
        @Override
        public JSBrgImgBean createFromParcel(Parcel source) {
            return new JSBrgImgBean(source);
        }

        @Override
        public JSBrgImgBean[] newArray(int size) {
            return new JSBrgImgBean[size];
        }
    };
}
