/*
 * Holds update information parsed from JSON responses and carries it between Android components as
 * a Parcelable. parseHasUpdate reads only the update flag and the count, falling back to false and
 * 0 when the keys are missing. parseDetail reads the count, the last update time and the data
 * text.
 */
package cn.sylatec.android.medicinehelper.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sylatec.sso.util.AppUtil;

import org.json.JSONObject;

public class Update implements Parcelable {
	public boolean hasUpdate;
	public String lastUpdateTime;
	public String data;
	public int num;	// 更新数

	public static Update parseHasUpdate(JSONObject json) {
		Update update = new Update();
		update.hasUpdate = AppUtil.optBoolean(json, "have_update",false);
		update.num = AppUtil.optInt(json, "num",0);
		return update;
	}

	public static Update parseDetail(JSONObject json) {
		Update update = new Update();
		update.num = AppUtil.optInt(json, "num");
		update.lastUpdateTime = AppUtil.optString(json, "last_update_time");
		update.data = AppUtil.optString(json, "data");
		return update;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only num, lastUpdateTime and data are written, in this order, so whatever CREATOR reads
		// back must follow the same order.
		dest.writeInt(num);
		dest.writeString(lastUpdateTime);
		dest.writeString(data);
	}

	public static final Parcelable.Creator CREATOR = new UpdateCreator();
}
