/*
 * Topic article entry that extends NewsItem with a Stag tag. It overrides the parent's parcel
 * layout with its own field order, appending stag at the end. Its own CREATOR and private
 * constructor read back that same layout.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsTopicItem extends NewsItem implements Parcelable {
    public Stag stag;

    public NewsTopicItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here defines what the private constructor reads; it differs from NewsItem's
     * order, so both sides of this class must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(shortTitle);
        dest.writeString(description);
        dest.writeString(imgpath);
        dest.writeString(publicDate);
        dest.writeString(articleDate);
        dest.writeParcelable(stag, 0);
    }

    private NewsTopicItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        shortTitle = in.readString();
        description = in.readString();
        imgpath = in.readString();
        publicDate = in.readString();
        articleDate = in.readString();
        // Stag's class loader is passed so that the nested Parcelable can be resolved while
        // reading.
        stag = in.readParcelable(Stag.class.getClassLoader());
    }

    public static final Creator<NewsTopicItem> CREATOR = new Creator<NewsTopicItem>() {
        @Override
        public NewsTopicItem createFromParcel(Parcel in) {
            return new NewsTopicItem(in);
        }

        @Override
        public NewsTopicItem[] newArray(int size) {
            return new NewsTopicItem[size];
        }
    };
}
