/*
 * Browsing-history entry plus the type codes that divide history into kinds. History is read and
 * cleared through HistoryQuery against the content resolver, one type at a time.
 */
package cn.sylatec.medicinehelper.model;

import android.content.Context;

import cn.sylatec.medicinehelper.provider.history.HistoryCursor;
import cn.sylatec.medicinehelper.provider.history.HistoryQuery;

import java.util.ArrayList;

/**
 * 历史记录
 */
public class HistoryItem {
    /**
     * 疾病
     */
    public static final int TYPE_DISEASE = 2;
    /**
     * 药品
     */
    public static final int TYPE_DRUG = 1;
    /**
     * 指南
     */
    public static final int TYPE_GUIDE = 4;
    /**
     * 路径
     */
    public static final int TYPE_PATH_WAY = 5;
    /**
     * 资讯
     */
    public static final int TYPE_NEWS = 6;

    /**
     * ID
     */
    public long id;
    /**
     * 中文名
     */
    public String name;
    public String vsName;

    /**
     * Queries rows of the given type sorted by descending _id and copies id, name and vsName from
     * each row into a new item. The cursor is closed before the list is returned.
     */
    public static ArrayList<HistoryItem> getHistoryMap(Context context, int type) {
        ArrayList<HistoryItem> datas = new ArrayList<HistoryItem>();
        HistoryQuery query = new HistoryQuery();
        query.setType(type);
        HistoryCursor cursor = query.query(context.getContentResolver(), null, "_id DESC");
        while (cursor.moveToNext()) {
            HistoryItem item = new HistoryItem();
            item.id = cursor.getId();
            item.name = cursor.getName();
            item.vsName = cursor.getVsName();
            datas.add(item);
        }
        cursor.close();
        return datas;
    }

    /**
     * Builds the same type filter as getHistoryMap and passes it to HistoryQuery.clear through the
     * content resolver.
     */
    public static void clearHistory(Context context, int type) {
        HistoryQuery query = new HistoryQuery();
        query.setType(type);
        query.clear(context.getContentResolver());
    }
}
