/*
 * Holds an image request's id, type, maximum count, quality, and target width and height, and
 * parcels them in one shared order.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 与Android交互时候需要的bean
 */
public class JSBrgImgBean implements Parcelable {

    /**
     * The only type code declared in this class.
     */
    public static final int TYPE_PHYSICIAN_CERTIFICATION = 1;// 认证医生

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

    public int id;

    public int type;

    public int maxNumber;

    public float quality;

    public int width;

    public int height;

    /**
     * Reads ints except for quality, a float in fourth place, to match writeToParcel; a mismatch
     * would misread every later field.
     */
    protected JSBrgImgBean(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.maxNumber = in.readInt();
        this.quality = in.readFloat();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.maxNumber);
        dest.writeFloat(this.quality);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }
}
