/*
 * One price quote for a drug: specification, code, price, shop and phone. It is parcelable, and
 * writeToParcel and the Parcel constructor share one field order.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugPrice implements Parcelable {

    public String standard;

    public String code;

    public float price;

    public String shop;

    public String phone;

    public static final Creator<DrugPrice> CREATOR = new Creator<DrugPrice>() {
        @Override
        public DrugPrice createFromParcel(Parcel source) {
            return new DrugPrice(source);
        }

        @Override
        public DrugPrice[] newArray(int size) {
            return new DrugPrice[size];
        }
    };

    protected DrugPrice(Parcel in) {
        this.standard = in.readString();
        this.code = in.readString();
        // price is the only non-string value, so readFloat here must line up with writeFloat in
        // the same third position.
        this.price = in.readFloat();
        this.shop = in.readString();
        this.phone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.standard);
        dest.writeString(this.code);
        dest.writeFloat(this.price);
        dest.writeString(this.shop);
        dest.writeString(this.phone);
    }

}
