/*
 * Holds one guide record that can be passed between Android components as a Parcelable. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so adding or reordering
 * a field means changing both in step. getShowingMakerInfo picks the first non-empty of four
 * source fields for display. getFileType maps the stored integer fileType back to the nested
 * FileType enum.
 */
package cn.sylatec.medicinehelper.common.model.variant;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class GuideVariant implements Parcelable {


    /**
     * Read order must match writeToParcel field for field; booleans travel as one byte, and any
     * nonzero byte reads as true.
     */
    protected GuideVariant(Parcel in) {
        error = in.readInt();
        message = in.readString();
        success = in.readByte() != 0;
        data = in.readString();
        id = in.readLong();
        guideId = in.readLong();
        title = in.readString();
        summary = in.readString();
        author = in.readString();
        magazine = in.readString();
        year = in.readString();
        size = in.readLong();
        makerName = in.readString();
        guideType = in.readInt();
        hot = in.readByte() != 0;
        maker = in.readString();
        publishDate = in.readLong();
        download = in.readInt();
        newSign = in.readByte() != 0;
        fileType = in.readInt();
        makerId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(error);
        dest.writeString(message);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(data);
        dest.writeLong(id);
        dest.writeLong(guideId);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(author);
        dest.writeString(magazine);
        dest.writeString(year);
        dest.writeLong(size);
        dest.writeString(makerName);
        dest.writeInt(guideType);
        dest.writeByte((byte) (hot ? 1 : 0));
        dest.writeString(maker);
        dest.writeLong(publishDate);
        dest.writeInt(download);
        dest.writeByte((byte) (newSign ? 1 : 0));
        dest.writeInt(fileType);
        dest.writeLong(makerId);
    }

    /**
     * Required by Parcelable so the framework can rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<GuideVariant> CREATOR = new Creator<GuideVariant>() {
        @Override
        public GuideVariant createFromParcel(Parcel in) {
            return new GuideVariant(in);
        }

        @Override
        public GuideVariant[] newArray(int size) {
            return new GuideVariant[size];
        }
    };

    /**
     * Checks maker, magazine, author, then makerName; e.g. with maker empty and magazine "X" it
     * returns "X", and when all four are null or empty it returns "".
     */
    public String getShowingMakerInfo() {
        if (!TextUtils.isEmpty(maker)) {
            return maker;
        }

        if (!TextUtils.isEmpty(magazine)) {
            return magazine;
        }

        if (!TextUtils.isEmpty(author)) {
            return author;
        }

        if (!TextUtils.isEmpty(makerName)) {
            return makerName;
        }
        return "";
    }

    /**
     * Scans the enum for a matching value; an unmatched code such as 5 returns null, not OTHER,
     * which matches only -1.
     */
    public FileType getFileType(){

        for (FileType type: FileType.values()) {
            if (type.value == fileType){
                return type;
            }
        }

        return null;

    }

    public String message;

    /**
     * Starts at -1 unless it is read from a Parcel or set elsewhere.
     */
    public int error = -1;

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


    public long publishDate;

    public int download;



    public boolean newSign;

    public int fileType;


    public long makerId;

    /**
     * Each constant's value is compared with the stored fileType in getFileType.
     */
    public enum FileType{
        NO_FILE(0),
        JSON(1),
        PDF(2),
        OTHER(-1);

        int value;
        FileType(int v){
            value = v;
        }
    }



}
