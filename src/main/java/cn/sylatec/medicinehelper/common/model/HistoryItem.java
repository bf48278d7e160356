/*
 * Wraps the history content provider with static helpers that query, search, delete and insert
 * rows filtered by a numeric type, taken from the TYPE_ constants. Reads go through
 * HistorySelection with a single-type filter sorted by BaseColumns._ID descending, and each
 * reading method closes its cursor when done. add2History writes through HistoryValues and puts
 * only id, name and type. Items hold just id, name and vsName and can be parceled.
 */
package cn.sylatec.medicinehelper.common.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.provider.history.HistoryCursor;
import cn.sylatec.medicinehelper.common.provider.history.HistorySelection;

import java.util.ArrayList;

public class HistoryItem implements Parcelable {
  /**
   * Category codes stored in the type column; 3 is not among them.
   */
  public static final int TYPE_DRUG = 1;  //药品
  public static final int TYPE_DISEASE = 2;   //病理
  public static final int TYPE_GUIDE = 4;     //诊疗指南
  public static final int TYPE_PATH_WAY = 5;  //临床路径
  public static final int TYPE_NEWS = 6;      //资讯
  public static final int TYPE_INTERACTION = 7;   //相互作用
  public static final int TYPE_COMPATIBILITY = 8; //配伍表
  public static final int TYPE_EVIDENCE = 9;    //循证
  public static final int TYPE_EXAM = 10;
  public static final int TYPE_UTD = 11;
  public static final int TYPE_CALCULATE = 12;

  public long id;
  public String name;
  public String vsName;

  public HistoryItem() {
  }

  /**
   * Same query capped at 999 items.
   */
  public static ArrayList<HistoryItem> getHistoryMap(Context context, int type) {
    return getHistoryMap(context, type, 999);
  }

  /**
   * Rows with an empty name or an id of 0 are skipped and do not count toward maxNum, so with
   * maxNum 2 and rows A, (empty name), B the result is A and B. A null cursor gives an empty list,
   * never null, and a maxNum of 0 or less also gives an empty list.
   */
  public static ArrayList<HistoryItem> getHistoryMap(Context context, int type, int maxNum) {
    ArrayList<HistoryItem> result = new ArrayList<>();
    HistorySelection selection = new HistorySelection();
    selection.whereType(new int[]{type});
    HistoryCursor cursor = selection.query(context.getContentResolver(), null, BaseColumns._ID + " DESC");
    if (cursor != null) {
      int count = 0;
      while (cursor.moveToNext() && count < maxNum) {
        long localId = cursor.getId();
        String localName = cursor.getName();
        if (TextUtils.isEmpty(localName) || localId == 0) {
          continue;
        }
        HistoryItem historyItem = new HistoryItem();
        historyItem.id = localId;
        historyItem.name = localName;
        historyItem.vsName = cursor.getVsName();
        result.add(historyItem);
        count++;
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Deletes every row of the given type.
   */
  public static void clearHistory(Context context, int type) {
    HistorySelection selection = new HistorySelection();
    selection.whereType(new int[]{type});
    selection.delete(context.getContentResolver());
  }

  /**
   * Returns the first row, in _ID descending order, whose name contains searchName and has no '&'
   * character; returns null when nothing matches or the cursor is null.
   */
  public static HistoryItem searchHistoryByName(Context context, String searchName, int type) {
    HistoryItem result = null;
    HistorySelection selection = new HistorySelection();
    selection.whereType(new int[]{type});
    HistoryCursor cursor = selection.query(context.getContentResolver(), null, BaseColumns._ID + " DESC");
    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (cursor.getName().contains(searchName) && !cursor.getName().contains("&")) {
          result = new HistoryItem();
          result.id = cursor.getId();
          result.name = cursor.getName();
          result.vsName = cursor.getVsName();
          break;
        }
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Deletes only rows that match both the id and the type, so the same id stored under another
   * type is kept.
   */
  public static void removeHistory(Context context, long objectId, int type) {
    HistorySelection selection = new HistorySelection();
    selection.whereId(objectId);
    selection.and();
    selection.whereType(new int[]{type});
    selection.delete(context.getContentResolver());
  }

  /**
   * Inserts a row under the caller's objectId; vsName is not set here.
   */
  public static void add2History(Context context, long objectId, String name, int type) {
    HistoryValues historyValues = new HistoryValues();
    historyValues.putId(objectId);
    historyValues.putName(name);
    historyValues.putType(type);
    historyValues.insert(context.getContentResolver());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Same order the Parcel constructor reads: id, name, vsName.
    dest.writeLong(this.id);
    dest.writeString(this.name);
    dest.writeString(this.vsName);
  }

  protected HistoryItem(Parcel in) {
    this.id = in.readLong();
    this.name = in.readString();
    this.vsName = in.readString();
  }

  public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
    @Override
    public HistoryItem createFromParcel(Parcel source) {
      return new HistoryItem(source);
    }

    @Override
    public HistoryItem[] newArray(int size) {
      return new HistoryItem[size];
    }
  };
}
