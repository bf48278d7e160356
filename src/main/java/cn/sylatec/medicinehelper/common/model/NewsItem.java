/*
 * Holds one news list entry whose type field can hold the NEWS_TYPE_ codes (plain article, ad
 * article, ad term, or ad guide as 11), along with counters, image paths, a Stag and an
 * AdvertisementBean. An empty constructor supports filling fields one by one, and a five-argument
 * one sets id, title, description, picture path and date. Parceling covers the id, text, image,
 * date, flag, stag and counter fields in a fixed order that the Parcel constructor mirrors.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sylatec.library.ad.model.AdvertisementBean;

public class NewsItem implements Parcelable {

  /**
   * 普通资讯
   */
  public static final int NEWS_TYPE_NEWS = 0;
  /**
   * cms广告资讯
   */
  public static final int NEWS_TYPE_CMS_AD_ARTICLE = 1;
  /**
   * 广告期刊
   */
  public static final int NEWS_TYPE_AD_TERM = 2;

  /**
   * cms广告诊疗指南
   */
  public static final int NEWS_TYPE_CMS_AD_GUIDE = 11;  //特殊type：11

  public boolean expTag;
  public boolean qaTag;
  public int labelType;
  public String url;
  public String shortTitle;
  public long numOfShared;
  public long numOfCollects;
  public long comrowcount;
  public long numOfLiked;
  /**
   * 列表HighLighted
   */
  public boolean appTitlePic;
  public int id;
  public String title;
  public String description;
  public String imgpath;
  public String publicDate;
  /**
   * detail
   */
  public String appImg;
  public String articleDate;
  public boolean QATag;
  public long shares;
  public long collects;
  public Stag stag;
  public AdvertisementBean advertisementBean;
  public int type;
  public String jumpUrl;


  public NewsItem() {
  }

  /**
   * The picture argument goes into imgpath and the date into publicDate; every other field keeps
   * its default.
   */
  public NewsItem(int _id, String _title, String _description, String _picUrl, String _date) {
    id = _id;
    title = _title;
    description = _description;
    imgpath = _picUrl;
    publicDate = _date;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeString(this.title);
    dest.writeString(this.shortTitle);
    dest.writeString(this.description);
    dest.writeString(this.appImg);
    dest.writeString(this.imgpath);
    dest.writeString(this.publicDate);
    dest.writeString(this.articleDate);
    dest.writeByte(this.appTitlePic ? (byte) 1 : (byte) 0);
    dest.writeByte(this.QATag ? (byte) 1 : (byte) 0);
    // stag is written as a nested Parcelable, which writeParcelable also accepts as null, and is
    // read back with Stag's class loader.
    dest.writeParcelable(this.stag, flags);
    dest.writeLong(this.numOfShared);
    dest.writeLong(this.numOfCollects);
    dest.writeLong(this.comrowcount);
    dest.writeLong(this.numOfLiked);
    // collects and shares come after the four num counters, and the Parcel constructor must keep
    // this same order.
    dest.writeLong(this.collects);
    dest.writeLong(this.shares);
  }

  protected NewsItem(Parcel in) {
    this.id = in.readInt();
    this.title = in.readString();
    this.shortTitle = in.readString();
    this.description = in.readString();
    this.appImg = in.readString();
    this.imgpath = in.readString();
    this.publicDate = in.readString();
    this.articleDate = in.readString();
    this.appTitlePic = in.readByte() != 0;
    this.QATag = in.readByte() != 0;
    this.stag = in.readParcelable(Stag.class.getClassLoader());
    this.numOfShared = in.readLong();
    this.numOfCollects = in.readLong();
    this.comrowcount = in.readLong();
    this.numOfLiked = in.readLong();
    this.collects = in.readLong();
    this.shares = in.readLong();
  }

  public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
    @Override
    public NewsItem createFromParcel(Parcel source) {
      return new NewsItem(source);
    }

    @Override
    public NewsItem[] newArray(int size) {
      return new NewsItem[size];
    }
  };
}
