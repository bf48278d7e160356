/*
 * Share target description that travels through Parcel: object id, texts, link, image, icon id,
 * and app name and site. writeToParcel and the protected Parcel constructor use one matching field
 * order, and CREATOR builds instances from that constructor.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareBean implements Parcelable {
    public String id;//分享对象的id
    public String title;
    public String description;
    public String weiboContent;//转发给微博的文字
    public String shareUrl;
    public String imageUrl;
    public int shareIconId;
    public String shareAppName;
    public String shareAppSiteUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must equal the read order in the Parcel constructor; shareIconId is the only
        // int and is written seventh, between strings.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.weiboContent);
        dest.writeString(this.shareUrl);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.shareIconId);
        dest.writeString(this.shareAppName);
        dest.writeString(this.shareAppSiteUrl);
    }

    /**
     * The no-argument constructor leaves every field null or zero for callers to fill.
     */
    public ShareBean() {
    }

    protected ShareBean(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.weiboContent = in.readString();
        this.shareUrl = in.readString();
        this.imageUrl = in.readString();
        this.shareIconId = in.readInt();
        this.shareAppName = in.readString();
        this.shareAppSiteUrl = in.readString();
    }

    public static final Creator<ShareBean> CREATOR = new Creator<ShareBean>() {
        public ShareBean createFromParcel(Parcel source) {
            return new ShareBean(source);
        }

        public ShareBean[] newArray(int size) {
            return new ShareBean[size];
        }
    };

}
