/*
 * Bundles what a share action needs: title, description, Weibo text, page URL, image source, app
 * info and mini-program details. It is a Parcelable, but only nine fields (id, the four texts and
 * URLs, imageUrl, icon id, app name and site) cross a Parcel; imageLocalPath, shareBitmap and the
 * three mini-program fields come back at their defaults.
 */
package cn.sylatec.medicinehelper.common.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ShareBean implements Parcelable {

    public String id;

    //分享页面的标题
    public String title;
    //分享页面的简介
    public String description;
    //该实体里面包含的微博内容
    public String weiboContent;
    //分享页面的Url
    public String shareUrl;

    public String imageUrl;
    public String imageLocalPath;
    /**
     * Held only in memory; writeToParcel never writes this Bitmap.
     */
    public Bitmap shareBitmap;

    public int shareIconId;
    public String shareAppName;
    public String shareAppSiteUrl;

    /**
     * The mini-program flag, title and path are not parceled, so after unparceling minProgram is
     * false and both strings are null.
     */
    public boolean minProgram;
    public String minProgramTitle;
    public String minProgramPath;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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

    public ShareBean() {
    }

    /**
     * Reads in the same order writeToParcel writes; adding a parceled field means changing both
     * methods at the same position.
     */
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
        @Override
        public ShareBean createFromParcel(Parcel source) {
            return new ShareBean(source);
        }

        @Override
        public ShareBean[] newArray(int size) {
            return new ShareBean[size];
        }
    };
}
