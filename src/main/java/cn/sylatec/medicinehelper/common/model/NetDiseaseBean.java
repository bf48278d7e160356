/*
 * Parcelable pair of a disease id and its name, written and read as id then name so both sides
 * stay aligned.
 */
package cn.sylatec.medicinehelper.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NetDiseaseBean implements Parcelable {

  public long diseaseID;
  public String cnName;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.diseaseID);
    dest.writeString(this.cnName);
  }

  protected NetDiseaseBean(Parcel in) {
    this.diseaseID = in.readLong();
    this.cnName = in.readString();
  }

  /**
   * Android rebuilds instances through this CREATOR; newArray only allocates a typed array of the
   * requested size.
   */
  public static final Parcelable.Creator<NetDiseaseBean> CREATOR = new Parcelable.Creator<NetDiseaseBean>() {
    @Override
    public NetDiseaseBean createFromParcel(Parcel source) {
      return new NetDiseaseBean(source);
    }

    @Override
    public NetDiseaseBean[] newArray(int size) {
      return new NetDiseaseBean[size];
    }
  };
}
