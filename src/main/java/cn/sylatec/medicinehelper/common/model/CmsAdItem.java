/*
 * Holds one advertisement entry and passes part of it between Android components through a Parcel.
 * writeToParcel and the Parcel constructor handle the same eight values in the same order, while
 * the fields after adPos stay out of the parcel.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CmsAdItem implements Parcelable {
    public static final int SORT_CODE_GUIDE = 7;
    public static final Creator<CmsAdItem> CREATOR = new Creator<CmsAdItem>() {
        @Override
        public CmsAdItem createFromParcel(Parcel in) {
            return new CmsAdItem(in);
        }

        @Override
        public CmsAdItem[] newArray(int size) {
            return new CmsAdItem[size];
        }
    };
    public String adImg;
    public String title;
    public String description;
    public String effectTimeBegin;
    public String effectTimeEnd;
    public String outLink;
    public int id;
    // 位置
    public int adPos;
    // 以下字段不参与 Parcel 序列化
    public int sortCode;
    public int guideId;
    public String organization;
    public String author;
    public long numOfShared;
    public long numOfCollects;

    public CmsAdItem() {
    }

    /**
     * Reads adImg, effectTimeEnd, description, outLink, id, title, effectTimeBegin and adPos in
     * exactly the order writeToParcel writes them. Moving one read shifts every value after it
     * into the wrong field.
     */
    protected CmsAdItem(Parcel in) {
        adImg = in.readString();
        effectTimeEnd = in.readString();
        description = in.readString();
        outLink = in.readString();
        id = in.readInt();
        title = in.readString();
        effectTimeBegin = in.readString();
        adPos = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lists the parceled fields except adPos.
     */
    @Override
    public String toString() {
        return "CmsAdItem{" +
                "adImg='" + adImg + '\'' +
                ", effectTimeEnd='" + effectTimeEnd + '\'' +
                ", description='" + description + '\'' +
                ", outLink='" + outLink + '\'' +
                ", id=" + id +
                ", title='" + title + '\'' +
                ", effectTimeBegin='" + effectTimeBegin + '\'' +
                '}';
    }

    /**
     * Writes eight values. sortCode, guideId, organization, author, numOfShared and numOfCollects
     * are not written, so a copy read back has them at 0 or null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adImg);
        dest.writeString(effectTimeEnd);
        dest.writeString(description);
        dest.writeString(outLink);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(effectTimeBegin);
        dest.writeInt(adPos);
    }
}
