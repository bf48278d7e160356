/*
 * Identifies a drug component by name, componentId and routeId, and makes it Parcelable so it can
 * be passed between Android components.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugComponent implements Parcelable {

    public String name;
    public String componentId;
    public String routeId;

    public DrugComponent() {
    }

    /**
     * Private, so outside code can only rebuild an instance from a parcel through CREATOR. Reads
     * follow the same name, componentId, routeId order that writeToParcel uses.
     */
    private DrugComponent(Parcel in) {
        this.name = in.readString();
        this.componentId = in.readString();
        this.routeId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(componentId);
        dest.writeString(routeId);
    }

    public static final Parcelable.Creator<DrugComponent> CREATOR = new Parcelable.Creator<DrugComponent>() {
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
