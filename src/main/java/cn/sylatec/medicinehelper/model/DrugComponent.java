/*
 * Parcelable link from a component name to its component id and route id, all kept as strings.
 */
package cn.sylatec.medicinehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugComponent implements Parcelable {
    public String name;
    public String componentId;
    public String routeId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.componentId);
        dest.writeString(this.routeId);
    }

    public DrugComponent() {
    }

    /**
     * Private, so code outside the class rebuilds instances only through CREATOR. It reads name,
     * componentId and routeId in write order.
     */
    private DrugComponent(Parcel in) {
        this.name = in.readString();
        this.componentId = in.readString();
        this.routeId = in.readString();
    }

    public static final Creator<DrugComponent> CREATOR = new Creator<DrugComponent>() {
        @Override
        public DrugComponent createFromParcel(Parcel source) {
            return new DrugComponent(source);
        }

        @Override
        public DrugComponent[] newArray(int size) {
            return new DrugComponent[size];
        }
    };
}
