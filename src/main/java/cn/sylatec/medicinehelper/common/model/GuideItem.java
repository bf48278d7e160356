/*
 * Holds one guide entry's fields next to a response status trio (error, message, success), and is
 * parcelable so it can pass between Android components. getShowingMakerInfo picks one display
 * string from four text fields, and getFileType maps the raw fileType int to an enum constant. The
 * Parcel constructor reads back every field in exactly the order writeToParcel wrote them.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class GuideItem implements Parcelable {
  /**
   * Starts at -1 instead of the int default of 0 until a value is assigned.
   */
  public int error = -1;
  public String message;
  public boolean success;

  public String data;
  public long id;
  public long guideId;
  public String title;
  public String summary;
  public String author;
  public String magazine;
  public String year;
  public long size;
  public String makerName;
  public int guideType;
  public boolean hot;
  public String maker;
  public String publishDate;
  public int download;
  public boolean newSign;
  public int fileType;
  public long makerId;

  /**
   * Returns the first non-empty value in the order maker, magazine, author, makerName; for
   * example, with maker empty and magazine "X" it returns "X" even when author is also set. When
   * all four are null or empty it returns the empty string, never null.
   */
  public String getShowingMakerInfo() {
    if (!TextUtils.isEmpty(maker)) {
      return maker;
    } else if (!TextUtils.isEmpty(magazine)) {
      return magazine;
    } else if (!TextUtils.isEmpty(author)) {
      return author;
    } else if (!TextUtils.isEmpty(makerName)) {
      return makerName;
    }
    return "";
  }

  /**
   * Each constant carries the raw fileType code it matches; OTHER holds -1, so it matches only a
   * stored -1 and not every unknown code.
   */
  public enum FileType {
    NO_FILE(0), JSON(1), PDF(2), OTHER(-1);
    int value;

    FileType(int value) {
      this.value = value;
    }
  }

  /**
   * Scans the constants for one whose value equals fileType; a code with no constant, such as 3,
   * yields null, so callers must handle null.
   */
  public FileType getFileType() {
    for (FileType fileType : FileType.values()) {
      if (fileType.value == this.fileType) {
        return fileType;
      }
    }
    return null;
  }


  public GuideItem() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This field order is the wire format: the Parcel constructor must read the same fields with
    // the same types in the same order, or every later field shifts.
    dest.writeInt(this.error);
    dest.writeString(this.message);
    dest.writeByte(this.success ? (byte) 1 : (byte) 0);
    dest.writeString(this.data);
    dest.writeLong(this.id);
    dest.writeLong(this.guideId);
    dest.writeString(this.title);
    dest.writeString(this.summary);
    dest.writeString(this.author);
    dest.writeString(this.magazine);
    dest.writeString(this.year);
    dest.writeLong(this.size);
    dest.writeString(this.makerName);
    dest.writeInt(this.guideType);
    dest.writeByte(this.hot ? (byte) 1 : (byte) 0);
    dest.writeString(this.maker);
    dest.writeString(this.publishDate);
    dest.writeInt(this.download);
    dest.writeByte(this.newSign ? (byte) 1 : (byte) 0);
    dest.writeInt(this.fileType);
    dest.writeLong(this.makerId);
  }

  protected GuideItem(Parcel in) {
    this.error = in.readInt();
    this.message = in.readString();
    this.success = in.readByte() != 0;
    this.data = in.readString();
    this.id = in.readLong();
    this.guideId = in.readLong();
    this.title = in.readString();
    this.summary = in.readString();
    this.author = in.readString();
    this.magazine = in.readString();
    this.year = in.readString();
    this.size = in.readLong();
    this.makerName = in.readString();
    this.guideType = in.readInt();
    this.hot = in.readByte() != 0;
    this.maker = in.readString();
    this.publishDate = in.readString();
    this.download = in.readInt();
    this.newSign = in.readByte() != 0;
    this.fileType = in.readInt();
    this.makerId = in.readLong();
  }

  public static final Parcelable.Creator<GuideItem> CREATOR = new Parcelable.Creator<GuideItem>() {
    @Override
    public GuideItem createFromParcel(Parcel source) {
      return new GuideItem(source);
    }

    @Override
    public GuideItem[] newArray(int size) {
      return new GuideItem[size];
    }
  };
}
