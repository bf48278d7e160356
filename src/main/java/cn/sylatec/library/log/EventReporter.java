/*
 * Adds device and session fields to event maps and hands them to EventTracker. The caller's map is
 * modified in place: the common keys overwrite any caller values with the same keys, and a type is
 * set under "tp". Page starts are stored by page name and only recorded when the matching page end
 * arrives.
 */
package cn.sylatec.library.log;

import android.content.Context;

import cn.sylatec.library.log.util.LogUtils;
import cn.sylatec.library.log.util.NetworkUtil;
import cn.sylatec.sso.v2.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {

    public static void sendEvent(Context context, Map<String, Object> hashMap) {
        // Common params go in first and "tp" only fills in when it is missing, so a
        // caller-supplied type is kept.
        hashMap.putAll(getCommonParams(context));
        if (!hashMap.containsKey("tp")) {
            hashMap.put("tp", "app_e");
        }
        EventTracker.record(context, hashMap);
    }

    public static void sendPageView(Context context, Map<String, Object> hashMap) {
        hashMap.put("tp", "pv");
        hashMap.putAll(getCommonParams(context));
        EventTracker.record(context, hashMap);
    }

    public static void sendPageStart(Context context, String pageName, Map<String, Object> hashMap) {
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        hashMap.put("pg", pageName);
        hashMap.put("tp", "app_p");
        hashMap.putAll(getCommonParams(context));
        EventTracker.putPageParams(pageName, hashMap);
    }

    public static void sendPageEnd(Context context, String pageName) {
        Map<String, Object> hashMap = EventTracker.getPageParams(pageName);
        // A page end with no stored start is ignored.
        if (hashMap == null) {
            return;
        }
        // ct was stamped when the page started, so et minus ct is the time spent on the page; for
        // example, ct 1000 and et 6000 mean 5000 ms.
        hashMap.put("et", String.valueOf(System.currentTimeMillis()));
        LogUtils.logInfo("onPageEnd: hashmap" + hashMap.toString());
        EventTracker.record(context, hashMap);
    }

    public static Map<String, Object> getCommonParams(Context context) {
        final Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("net", NetworkUtil.getNetworkType(context));
        hashMap.put("mt", LogUtils.getDeviceDescription());
        hashMap.put("ct", String.valueOf(System.currentTimeMillis()));
        hashMap.put("un", DeviceInfo.getSessionId(context));
        hashMap.put("v", DeviceInfo.getDeviceName(context));
        return hashMap;
    }
}
