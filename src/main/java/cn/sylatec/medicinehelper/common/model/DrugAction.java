/*
 * Describes a pairing of two drug names, each with its pinyin, plus a level and two ids. All seven
 * fields are parceled.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 药物机制
 */
public class DrugAction implements Parcelable{
	public String innName1Pinyin;
	public long drugToActionId;
	public int level;
	public String innName2;
	public String innName1;
	public String innName2Pinyin;
	public String drugActionId;

    public DrugAction() {
    }

    /**
     * Reads a string, a long, an int and then four strings, matching writeToParcel call for call.
     * drugToActionId is a long but drugActionId is a string, so the two ids need different read
     * and write methods.
     */
    protected DrugAction(Parcel in) {
        innName1Pinyin = in.readString();
        drugToActionId = in.readLong();
        level = in.readInt();
        innName2 = in.readString();
        innName1 = in.readString();
        innName2Pinyin = in.readString();
        drugActionId = in.readString();
    }

    public static final Creator<DrugAction> CREATOR = new Creator<DrugAction>() {
        @Override
        public DrugAction createFromParcel(Parcel in) {
            return new DrugAction(in);
        }

        @Override
        public DrugAction[] newArray(int size) {
            return new DrugAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(innName1Pinyin);
        dest.writeLong(drugToActionId);
        dest.writeInt(level);
        dest.writeString(innName2);
        dest.writeString(innName1);
        dest.writeString(innName2Pinyin);
        dest.writeString(drugActionId);
    }
}
