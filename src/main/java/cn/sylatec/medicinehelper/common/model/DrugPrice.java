/*
 * Holds one shop's price entry with every field, including price, kept as a String. It is
 * Parcelable in the order standard, code, price, shop, phone.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugPrice implements Parcelable {

    public String standard;
    public String code;
    public String price;
    public String shop;
    public String phone;

    /**
     * The only constructor reads from a Parcel, so instances are built through CREATOR. The read
     * order must match writeToParcel exactly.
     */
    protected DrugPrice(Parcel in) {
        standard = in.readString();
        code = in.readString();
        price = in.readString();
        shop = in.readString();
        phone = in.readString();
    }

    public static final Creator<DrugPrice> CREATOR = new Creator<DrugPrice>() {
        @Override
        public DrugPrice createFromParcel(Parcel in) {
            return new DrugPrice(in);
        }

        @Override
        public DrugPrice[] newArray(int size) {
            return new DrugPrice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(standard);
        dest.writeString(code);
        dest.writeString(price);
        dest.writeString(shop);
        dest.writeString(phone);
    }
}
