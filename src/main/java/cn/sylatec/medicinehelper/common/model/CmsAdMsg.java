/*
 * Wraps a list of CmsAdItem for parceling. The list is written as a typed list and rebuilt with
 * CmsAdItem.CREATOR, so each item carries only the fields that CmsAdItem writes.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * CMS 广告消息
 */
public class CmsAdMsg implements Parcelable{
	public ArrayList<CmsAdItem> list;

    public static final Creator<CmsAdMsg> CREATOR = new Creator<CmsAdMsg>() {
        @Override
        public CmsAdMsg createFromParcel(Parcel in) {
            return new CmsAdMsg(in);
        }

        @Override
        public CmsAdMsg[] newArray(int size) {
            return new CmsAdMsg[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a marker and read back as null, not as an empty list.
        dest.writeTypedList(list);
    }

    public CmsAdMsg() {
    }

    protected CmsAdMsg(Parcel in) {
        list = in.createTypedArrayList(CmsAdItem.CREATOR);
    }
}
