/*
 * Carries one sign-in response, with the day count, the dingDang totals, whether the user has
 * signed, a recommended mission, a reward and the per-day list, so it can be handed between
 * Android components as a Parcelable. Each nested class parcels only its own primitives and
 * strings. SignBean writes the nested objects after its own fields. Every constructor that reads a
 * Parcel must read the same types in the same order as the matching writeToParcel writes them, or
 * each later field is read from the wrong bytes.
 */
package cn.sylatec.medicinehelper.common.network.model.sign;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SignBean implements Parcelable {
    public int day;
    public int dingDangAdd;
    public double dingDangCount;
    public boolean haveSign;
    public RecommendMission recommendMission;
    public Reward reward;
    public ArrayList<SignDay> signDayList;

    public static class RecommendMission implements Parcelable {
        public int type;
        public String name;
        public String url;

        public RecommendMission() {
        }

        /**
         * Reads the int type first and then name and url, mirroring writeToParcel; reordering
         * either side shifts both strings.
         */
        protected RecommendMission(Parcel in) {
            type = in.readInt();
            name = in.readString();
            url = in.readString();
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeString(name);
            dest.writeString(url);
        }

        /**
         * Returns 0 because none of these fields is a file descriptor; the nested classes return 0
         * for the same reason.
         */
        public int describeContents() {
            return 0;
        }

        /**
         * Must stay public, static, final and named CREATOR, because readParcelable in SignBean
         * finds it by reflection from the class name written to the parcel.
         */
        public static final Creator<RecommendMission> CREATOR = new Creator<RecommendMission>() {
            @Override
            public RecommendMission createFromParcel(Parcel in) {
                return new RecommendMission(in);
            }

            @Override
            public RecommendMission[] newArray(int size) {
                return new RecommendMission[size];
            }
        };
    }

    public static class Reward implements Parcelable {
        public int type;
        public int rewardDay;
        public int amount;
        public int couponsAmountLimit;
        public String name;
        public String url;
        public String couponsLimit;
        public String startDate;
        public String endDate;

        public Reward() {
        }

        /**
         * Four ints come first (type, rewardDay, amount, couponsAmountLimit) and then five
         * strings. The dates stay as strings and are never parsed here.
         */
        protected Reward(Parcel in) {
            type = in.readInt();
            rewardDay = in.readInt();
            amount = in.readInt();
            couponsAmountLimit = in.readInt();
            name = in.readString();
            url = in.readString();
            couponsLimit = in.readString();
            startDate = in.readString();
            endDate = in.readString();
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeInt(rewardDay);
            dest.writeInt(amount);
            dest.writeInt(couponsAmountLimit);
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(couponsLimit);
            dest.writeString(startDate);
            dest.writeString(endDate);
        }

        public int describeContents() {
            return 0;
        }

        public static final Creator<Reward> CREATOR = new Creator<Reward>() {
            @Override
            public Reward createFromParcel(Parcel in) {
                return new Reward(in);
            }

            @Override
            public Reward[] newArray(int size) {
                return new Reward[size];
            }
        };
    }

    public static class SignDay implements Parcelable {
        public String day;
        public int dingDangValue;
        public int status;
        public int type;

        public SignDay() {
        }

        /**
         * day is a String here, unlike the int day in SignBean. The read order is string, then
         * dingDangValue, status and type.
         */
        protected SignDay(Parcel in) {
            day = in.readString();
            dingDangValue = in.readInt();
            status = in.readInt();
            type = in.readInt();
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(day);
            dest.writeInt(dingDangValue);
            dest.writeInt(status);
            dest.writeInt(type);
        }

        public int describeContents() {
            return 0;
        }

        public static final Creator<SignDay> CREATOR = new Creator<SignDay>() {
            @Override
            public SignDay createFromParcel(Parcel in) {
                return new SignDay(in);
            }

            @Override
            public SignDay[] newArray(int size) {
                return new SignDay[size];
            }
        };
    }

    public SignBean() {
    }

    /**
     * The read order matches writeToParcel: two ints, a double, a byte, two parcelables and a
     * typed list.
     */
    protected SignBean(Parcel in) {
        day = in.readInt();
        dingDangAdd = in.readInt();
        dingDangCount = in.readDouble();
        // Any nonzero byte reads as true, matching the 1 or 0 written for haveSign.
        haveSign = in.readByte() != 0;
        // writeParcelable stores the class name before the contents, and the class loader given
        // here resolves that name. A null written on the other side comes back as null.
        recommendMission = in.readParcelable(RecommendMission.class.getClassLoader());
        reward = in.readParcelable(Reward.class.getClassLoader());
        // Typed-list elements carry no class name, so SignDay.CREATOR is passed explicitly. A list
        // written as null returns null, and an empty list returns an empty ArrayList.
        signDayList = in.createTypedArrayList(SignDay.CREATOR);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeInt(dingDangAdd);
        dest.writeDouble(dingDangCount);
        dest.writeByte((byte) (haveSign ? 1 : 0));
        // Passes the caller's flags down to the nested writeToParcel calls.
        dest.writeParcelable(recommendMission, flags);
        dest.writeParcelable(reward, flags);
        // Writes the element count followed by each SignDay's fields, and must stay paired with
        // createTypedArrayList(SignDay.CREATOR) above.
        dest.writeTypedList(signDayList);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<SignBean> CREATOR = new Creator<SignBean>() {
        @Override
        public SignBean createFromParcel(Parcel in) {
            return new SignBean(in);
        }

        @Override
        public SignBean[] newArray(int size) {
            return new SignBean[size];
        }
    };
}
