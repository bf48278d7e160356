/*
 * Groups a drug's base information, pregnancy grading text, medicare coverage and a list of shop
 * price entries into one object. Of the nested types, only DrugPriceBean implements Parcelable.
 * MedicareBean, InnPregnancyBean and BaseInfoBean are plain field holders.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DrugMedicareAndPrice implements Parcelable {

    public BaseInfoBean baseInfo;
    public InnPregnancyBean innPregnancy;
    public MedicareBean medicare;

    protected DrugMedicareAndPrice(Parcel in) {
    }

    public static final Creator<DrugMedicareAndPrice> CREATOR = new Creator<DrugMedicareAndPrice>() {
        @Override
        public DrugMedicareAndPrice createFromParcel(Parcel in) {
            return new DrugMedicareAndPrice(in);
        }

        @Override
        public DrugMedicareAndPrice[] newArray(int size) {
            return new DrugMedicareAndPrice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Coverage details with a province field. payment is typed as Object, so whatever value fills
     * it keeps its runtime type, and callers must check that type before casting.
     */
    public static class MedicareBean  {
        public Object payment;
        public String province;
        public String dosageForms;
        public String scope;
        public String commonName;
        /**
         * otc and type are ints and default to 0 when unset. DrugSimpleBeanNet.UserMedicare has a
         * similar shape but types payment as String.
         */
        public int otc;
        public int type;
    }

    public static class InnPregnancyBean{
        public String lrcreliability;
        public String lrcexplain;
    }
    public static class BaseInfoBean {
        public String warning;
        public String url;

    }

    public ArrayList<DrugPriceBean> drugPrice;

    /**
     * Price entry for one shop. It is parceled as standard, code, shop, phone, then price as a
     * double, and the constructor reads in the same order.
     */
    public static class DrugPriceBean implements Parcelable {
        public String standard;
        public String code;
        public String shop;
        public String phone;
        /**
         * price is a double here, unlike DrugPrice, where the same field is a String.
         */
        public double price;

        protected DrugPriceBean(Parcel in) {
            standard = in.readString();
            code = in.readString();
            shop = in.readString();
            phone = in.readString();
            price = in.readDouble();
        }

        public static final Creator<DrugPriceBean> CREATOR = new Creator<DrugPriceBean>() {
            @Override
            public DrugPriceBean createFromParcel(Parcel in) {
                return new DrugPriceBean(in);
            }

            @Override
            public DrugPriceBean[] newArray(int size) {
                return new DrugPriceBean[size];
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
            dest.writeString(shop);
            dest.writeString(phone);
            dest.writeDouble(price);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
