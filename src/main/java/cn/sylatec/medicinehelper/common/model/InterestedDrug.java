/*
 * Parcelable holder for a drug entry with names, company, id and a type code. writeToParcel and
 * the Parcel constructor handle all six fields in the same order, and both must change together
 * when fields are added.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InterestedDrug implements Parcelable {
  public String commonName;
  public String company;
  public String name;
  public long id;
  public String showName;
  public int type;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.commonName);
    dest.writeString(this.company);
    dest.writeString(this.name);
    dest.writeLong(this.id);
    dest.writeString(this.showName);
    dest.writeInt(this.type);
  }

  protected InterestedDrug(Parcel in) {
    this.commonName = in.readString();
    this.company = in.readString();
    this.name = in.readString();
    this.id = in.readLong();
    this.showName = in.readString();
    this.type = in.readInt();
  }

  /**
   * Android rebuilds instances through this public static CREATOR; newArray only allocates a typed
   * array of the requested size.
   */
  public static final Parcelable.Creator<InterestedDrug> CREATOR = new Parcelable.Creator<InterestedDrug>() {
    @Override
    public InterestedDrug createFromParcel(Parcel source) {
      return new InterestedDrug(source);
    }

    @Override
    public InterestedDrug[] newArray(int size) {
      return new InterestedDrug[size];
    }
  };
}
