/*
 * News list entry that can cross Android component boundaries through Parcel. writeToParcel and
 * the Parcel constructor move all ten fields in one fixed order, and CREATOR uses that constructor
 * to rebuild single instances and sized arrays. The five-argument constructor fills only id,
 * title, description, imgpath and publicDate, leaving the other fields null or false.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsItem implements Parcelable {
    public int id;
    public String title;
    public String shortTitle;// 短标题
    public String description;
    public String appImg;//头部图片
    public String imgpath;
    public String publicDate;
    public String articleDate;
    public boolean appTitlePic;
    public boolean QATag;

    public NewsItem() {
    }

    public NewsItem(int id, String title, String description, String path, String date) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imgpath = path;
        this.publicDate = date;
    }

    /**
     * Reads must follow exactly the order written in writeToParcel; reordering either side shifts
     * every later field into the wrong slot.
     */
    protected NewsItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        shortTitle = in.readString();
        description = in.readString();
        appImg = in.readString();
        imgpath = in.readString();
        publicDate = in.readString();
        articleDate = in.readString();
        appTitlePic = in.readByte() != 0;
        QATag = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(shortTitle);
        dest.writeString(description);
        dest.writeString(appImg);
        dest.writeString(imgpath);
        dest.writeString(publicDate);
        dest.writeString(articleDate);
        // Booleans travel as single bytes, 1 for true and 0 for false, and are decoded in the
        // Parcel constructor by comparing with zero.
        dest.writeByte((byte) (appTitlePic ? 1 : 0));
        dest.writeByte((byte) (QATag ? 1 : 0));
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
