/*
 * Joins items into one separator-delimited string. join reads each object's public long-compatible
 * field named id by reflection; joinTagIds reads the tagid of each CommonRspMsg.Message.
 */
package cn.sylatec.medicinehelper.common.util;

import cn.sylatec.medicinehelper.common.model.CommonRspMsg;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ListJoiner {

    public static <T> String join(String separator, ArrayList<T> beans) {
        StringBuilder sbd = new StringBuilder();
        boolean isFirst = true;
        // The separator goes before every item except the first, so ids 1, 2 and 3 joined with ","
        // give "1,2,3". An empty list gives "".
        for (Object bean : beans) {
            if (isFirst) {
                isFirst = false;
            } else {
                sbd.append(separator);
            }
            try {
                Class clazz = bean.getClass();
                // getField finds only public fields, inherited ones included. getLong also widens
                // int, short, byte and char fields.
                Field field = clazz.getField("id");
                long id = field.getLong(bean);
                String idStr = String.valueOf(id);
                sbd.append(idStr);
            } catch (NoSuchFieldException nfe) {
                // Joining stops at the first object without an accessible id. Its separator has
                // already been written, so an object with id 1 followed by one without id gives
                // "1,".
                break;
            } catch (IllegalAccessException nfe) {
                break;
            }
        }
        return sbd.toString();
    }

    public static String joinTagIds(String separator, ArrayList<CommonRspMsg.Message> dataList) {
        StringBuilder sbd = new StringBuilder();
        boolean isFirst = true;
        for (CommonRspMsg.Message bean : dataList) {
            if (isFirst) {
                isFirst = false;
            } else {
                sbd.append(separator);
            }
            sbd.append(String.valueOf(bean.tagid));
        }
        return sbd.toString();
    }

}
