/*
 * Drug list item that getVipBeanList fills from a database Cursor and that can be passed between
 * Android components as a Parcelable. getVipBeanList reads a few columns from each row and adds
 * the manufacturer name through the application's drug DAO. writeToParcel and the Parcel
 * constructor share one field order.
 */
package cn.sylatec.medicinehelper.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;

import cn.sylatec.medicinehelper.MyApplication;

import java.util.ArrayList;

public class DrugBean implements Parcelable {
    public static final Creator<DrugBean> CREATOR = new Creator<DrugBean>() {
        @Override
        public DrugBean createFromParcel(Parcel source) {
            return new DrugBean(source);
        }

        @Override
        public DrugBean[] newArray(int size) {
            return new DrugBean[size];
        }
    };
    /**
     * id
     */
    public long id;

    /**
     * 药品名称
     */
    public String showName;

    /**
     * 药品类型
     */
    public int drugType;

    /**
     * 通用名称
     */
    public String vsName;

    /**
     * 药品生产厂商
     */
    public String companyName;

    public int companyId;


    public DrugBean() {
    }

    /**
     * Builds one bean per cursor row and closes the cursor when done; a null cursor gives an empty
     * list. Only showName, drugType and id come from the row, so vsName stays null.
     */
    public static ArrayList<DrugBean> getVipBeanList(Cursor cursor) {
        ArrayList<DrugBean> result = new ArrayList<DrugBean>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DrugBean bean = new DrugBean();
                bean.showName = cursor.getString(cursor.getColumnIndex("showName"));
                bean.drugType = cursor.getInt(cursor.getColumnIndex("drugType"));
                bean.id = cursor.getLong(cursor.getColumnIndex("id"));
                // A SQLiteException from either lookup is caught, so the row is still listed with
                // companyName left null. The looked-up company id lives only in the local
                // variable, so bean.companyId keeps 0.
                try {
                    long companyId = MyApplication.getInstance().getDrugDao().getCompanyId(bean.id);
                    bean.companyName = MyApplication.getInstance().getDrugDao().getCompanyName(companyId);
                } catch (SQLiteException e) {

                }
                result.add(bean);
            }
            cursor.close();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, showName, drugType, vsName, companyName, companyId, and the Parcel
        // constructor below must match it.
        dest.writeLong(this.id);
        dest.writeString(this.showName);
        dest.writeInt(this.drugType);
        dest.writeString(this.vsName);
        dest.writeString(this.companyName);
        dest.writeInt(this.companyId);
    }

    protected DrugBean(Parcel in) {
        this.id = in.readLong();
        this.showName = in.readString();
        this.drugType = in.readInt();
        this.vsName = in.readString();
        this.companyName = in.readString();
        this.companyId = in.readInt();
    }
}
