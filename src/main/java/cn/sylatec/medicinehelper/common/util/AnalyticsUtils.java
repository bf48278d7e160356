/*
 * Builds parameter maps for the Analytics logger and sends page starts, page views, click events
 * and page ends. Except in trackPageView, page and event names get the app_p_ and app_e_ prefixes,
 * and the user id, app version and an optional extras map as JSON are added. The shorter overloads
 * fill in empty strings or null and delegate to trackPageWithRefAndExtra or trackEventFull.
 * CommonApplication.pushTags[0] carries the previous page: each page start sends it as rpg and
 * then overwrites it, so page starts must be reported in the order they happen.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.sylatec.library.log.Analytics;
import cn.sylatec.medicinehelper.common.CommonApplication;

public class AnalyticsUtils {

    public static void trackPage(Context context, String pageName) {
        trackPageWithExtra(context, pageName, null);
    }

    public static void trackPageWithExtra(Context context, String pageName, Map<String, Object> extraMap) {
        trackPageWithRefAndExtra(context, pageName, "", "", extraMap);
    }

    public static void trackPageWithRef(Context context, String pageName, String originName, String referrer) {
        trackPageWithRefAndExtra(context, pageName, originName, referrer, null);
    }

    /**
     * @param context
     * @param pageName 页面名称
     * @param originName 页面流转来源名称
     * @param referrer 流量来源标识 （推广码）
     * @param extraMap 扩展字段 （直接key - value, 已封装为 JSON）
     */
    public static void trackPageWithRefAndExtra(Context context, String pageName,
                                                String originName, String referrer, Map<String, Object> extraMap) {

        // Nothing is sent when the context is null or pageName is empty; the context is only
        // checked here, and the report itself goes through CommonApplication.appContext.
        if (context != null && !TextUtils.isEmpty(pageName)) {

            HashMap<String, Object> params = new HashMap<>();

            // un is added only when a user id is known, so reports without a signed-in user omit
            // the key.
            String un = CommonApplication.ssoUserId;
            if (!TextUtils.isEmpty(un)) {
                params.put("un", un);
            }

            String pageNameFull = "app_p_" + pageName;
            params.put("tp", "app_p");
            // rpg takes the page recorded by the previous page start, so it has to be read before
            // pushTags[0] is overwritten at the end of this method.
            params.put("rpg", CommonApplication.pushTags[0]);
            params.put("pg", pageNameFull);

            // The empty strings passed by the shorter overloads leave on and rm out of the map.
            if (!TextUtils.isEmpty(originName)) {
                params.put("on", originName);
            }
            if (!TextUtils.isEmpty(referrer)) {
                params.put("rm", referrer);
            }

            params.put("v", CommonApplication.versionName);

            // Extras go out as one JSON string under ext, e.g. a map with count=2 becomes
            // {"count":2}; a null or empty map adds no ext key.
            if (extraMap != null && !extraMap.isEmpty()) {
                String extraJson = new JSONObject(extraMap).toString();
                params.put("ext", extraJson);
            }
            Analytics.onPageStart(CommonApplication.appContext, pageNameFull, params);
            // Updated only after sending, so the next page start reports this page as its rpg.
            CommonApplication.pushTags[0] = pageNameFull;
        }
    }

    /**
     * pageName is sent without the app_p_ prefix, oid, rm and ot are put even when null or empty,
     * and ext is always an empty string.
     */
    public static void trackPageView(Context context, String pageName,
                                     String referrer, String objectId, String objectType) {

        if (context != null && !TextUtils.isEmpty(pageName)) {

            HashMap<String, Object> params = new HashMap<>();

            params.put("tp", "pv");
            params.put("pg", pageName);
            params.put("oid", objectId);
            params.put("rm", referrer);
            params.put("ot", objectType);
            params.put("v", CommonApplication.versionName);
            params.put("ext", "");

            String un = CommonApplication.ssoUserId;
            if (!TextUtils.isEmpty(un)) {
                params.put("un", un);
            }
            Analytics.onEventPageView(CommonApplication.appContext, params);
        }
    }

    public static void trackEvent(Context context, String pageName, String eventID) {
        trackEventFull(context, pageName, eventID, "", "", "", null);
    }

    public static void trackEventWithExtra(Context context, String pageName, String eventID, Map<String, Object> extraMap) {
        trackEventFull(context, pageName, eventID, "", "", "", extraMap);
    }

    public static void trackEventWithIds(Context context, String pageName, String eventID,
                                         String objectId, String objectName) {
        trackEventFull(context, pageName, eventID, objectId, objectName, "", null);
    }

    public static void trackEventWithId(Context context, String pageName, String eventID,
                                        String objectId) {
        trackEventFull(context, pageName, eventID, objectId, "", "", null);
    }

    public static void trackEventWithIdsAndExtra(Context context, String pageName, String eventID,
                                                 String objectId, String objectName, Map<String, Object> extra) {
        trackEventFull(context, pageName, eventID, objectId, objectName, "", extra);
    }

    /**
     * @param context    上下文
     * @param pageName   页面名称 （相同页面取相同值）
     * @param eventID    事件Id （eventID相同，表示此点击事件行为一致）
     * @param objectId   点击的对象的Id （产品/文章等ID，与objectName二选一）
     * @param objectName 点击对象的Name （产品/素材名称等objectId二选一）
     * @param objectType 点击对象的类型 （产品/标签/素材/资讯/等类别）
     * @param extraMap   扩展字段 （直接key - value, 已封装为 JSON）
     */
    public static void trackEventFull(Context context, String pageName, String eventID,
                                      String objectId, String objectName, String objectType, Map<String, Object> extraMap) {

        // Both pageName and eventID must be non-empty; e.g. page drug and event share are sent as
        // app_p_drug and app_e_share.
        if (context != null && !TextUtils.isEmpty(pageName) && !TextUtils.isEmpty(eventID)) {

            HashMap<String, Object> params = new HashMap<>();

            String un = CommonApplication.ssoUserId;
            if (!TextUtils.isEmpty(un)) {
                params.put("un", un);
            }

            String pageNameFull = "app_p_" + pageName;
            String eventIdFull = "app_e_" + eventID;

            params.put("tp", "app_e");
            params.put("pg", pageNameFull);
            params.put("eid", eventIdFull);
            params.put("v", CommonApplication.versionName);

            // Only non-empty object fields are sent; the overloads pass empty strings for the ones
            // they lack.
            if (!TextUtils.isEmpty(objectId)) {
                params.put("oid", objectId);
            }
            if (!TextUtils.isEmpty(objectName)) {
                params.put("on", objectName);
            }
            if (!TextUtils.isEmpty(objectType)) {
                params.put("ot", objectType);
            }

            if (extraMap != null && !extraMap.isEmpty()) {
                String extraJson = new JSONObject(extraMap).toString();
                params.put("ext", extraJson);
            }
            Analytics.onEvent(CommonApplication.appContext, params);
        }
    }

    /**
     * Ends the page opened by trackPage with the same pageName, since both add the app_p_ prefix;
     * pushTags is left unchanged.
     */
    public static void trackPageName(Context context, String pageName) {
        if (context != null && !TextUtils.isEmpty(pageName)) {
            String pageNameFull = "app_p_" + pageName;
            Analytics.onPageEnd(CommonApplication.appContext, pageNameFull);
        }
    }

}
