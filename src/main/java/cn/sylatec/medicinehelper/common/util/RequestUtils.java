/*
 * Builds the identity data sent with API requests from values held in CommonApplication: HTTP
 * headers, a user-agent string, query parameters with a hashed device signature, and URL-encoded
 * query strings. It also writes cookies into the WebView CookieManager, through CookieSyncManager
 * before Lollipop and through flush from Lollipop on.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.sso.v2.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RequestUtils {

    /**
     * 构建HTTP Header 请求头
     */
    public static Map<String, String> getRequestHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", getUserAgent());
        headers.put("app-os", android.os.Build.VERSION.RELEASE);
        headers.put("app-version", CommonApplication.versionName);
        headers.put("app-mc", CommonApplication.deviceId);
        headers.put("app-ac", CommonApplication.encryptionKey);
        // The model and user id are URL-encoded so that non-ASCII characters survive in a header.
        // urlEncode turns null or empty input into "".
        headers.put("app-hard-name", urlEncode(android.os.Build.MODEL));
        headers.put("app-session-id", CommonApplication.requestId);
        headers.put("app-v-user", urlEncode(CommonApplication.ssoUserId));
        headers.put("DXY-AUTH-TOKEN", CommonApplication.ssoAccessToken);
        headers.put("Referer", getReferer(url));
        headers.put("app-mt", AppInfo.getDeviceName());
        return headers;
    }

    private static String getReferer(String url) {
        String referer = "";
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            referer = uri.getScheme() + "://" + uri.getHost();
        }
        return referer;
    }

    private static boolean needNewSession = false;

    public static Map<String, String> getCommonParams(Context context) {
        needNewSession = false;
        Map<String, String> params = new HashMap<>();
        // Without a context, or when no user is logged in, u and username are left out. The other
        // parameters are always set.
        if (context != null) {
            boolean isLoggedIn = isLoggedIn(context);
            if (isLoggedIn) {
                params.put("u", CommonApplication.ssoUserId);
                params.put("username", CommonApplication.ssoUserId);
            }
        }
        params.put("ac", CommonApplication.encryptionKey);
        params.put("mc", CommonApplication.deviceId);
        params.put("vs", android.os.Build.VERSION.RELEASE);
        params.put("vc", CommonApplication.versionName);
        params.put("hardName", android.os.Build.MODEL);
        params.put("deviceName", AppInfo.getDeviceName());
        Log.d("baseSdk.deviceName", AppInfo.getDeviceName());
        if (needNewSession) {
            params.put("sid", UserSession.getInstance(CommonApplication.appContext).getSid());
            params.put("tid", UUID.randomUUID().toString());
            needNewSession = false;
        } else {
            // s_sid carries the same requestId that the app-session-id header and the user agent
            // carry.
            params.put("s_sid", CommonApplication.requestId);
        }

        params.put("bv", "2013");
        params.put("mc_sign", getMcSign());
        return params;
    }

    private static String getMcSign() {
        // Computed once and cached in CommonApplication.mcSign, which later calls reuse even if
        // versionName or deviceId change. The value is the lowercase SHA-1 of the version's
        // password string followed by deviceId.
        if (TextUtils.isEmpty(CommonApplication.mcSign)) {
            CommonApplication.mcSign = Encryption.sha1(
                    Encryption.getDbPasswordForVersion(CommonApplication.versionName)
                            + CommonApplication.deviceId).toLowerCase();
        }
        return CommonApplication.mcSign;
    }

    private static boolean isLoggedIn(Context context) {
        UserSession session = UserSession.getInstance(context.getApplicationContext());
        return session.isLoggedIn();
    }

    public static String buildQueryString(Map<String, String> params) {
        StringBuilder sbd = new StringBuilder();
        // Pairs follow the map's iteration order, which a HashMap does not fix. Null keys or
        // values become "", so a key "a b" with a null value gives "a+b=".
        for (Map.Entry<String, String> item : params.entrySet()) {
            if (sbd.length() > 0) {
                sbd.append("&");
            }
            String key = item.getKey() != null ? item.getKey() : "";
            String value = item.getValue() != null ? item.getValue() : "";
            String queryItem = String.format("%s=%s", RequestUtils.urlEncode(key), RequestUtils.urlEncode(value));
            sbd.append(queryItem);
        }
        return sbd.toString();
    }

    public static String getQueryString(Context context) {
        return buildQueryString(getCommonParams(context));
    }

    /**
     * URLEncoder does form encoding, so a space becomes "+" rather than "%20".
     */
    public static String urlEncode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String encodedValue = "";
        try {
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch is not expected
            // to run.
            throw new UnsupportedOperationException(e);
        }
        return encodedValue;
    }

    public static String getUserAgent() {
        StringBuilder result = new StringBuilder();
        // Each part starts with a space, so the result also begins with a space.
        result.append(" dxyapp_name/drugs");
        result.append(" dxyapp_ac/" + CommonApplication.encryptionKey);
        result.append(" dxyapp_version/" + CommonApplication.versionName);
        result.append(" dxyapp_system_version/" + android.os.Build.VERSION.RELEASE);
        result.append(" dxyapp_client_id/" + CommonApplication.deviceId);
        result.append(" dxyapp_sid/" + CommonApplication.requestId);
        result.append(" dxyapp_ac/" + CommonApplication.encryptionKey);
        return result.toString();
    }

    public static void syncCookies(Context context) {
        // Before Lollipop, CookieSyncManager must exist before CookieManager is used, and sync
        // persists the cookies; from Lollipop on, flush does that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }

        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // Puts the SSO access token into a CASTGC cookie for the auth URL, so WebView requests to
        // that URL carry it.
        String castgcCookie = "CASTGC=" + CommonApplication.ssoAccessToken;
        manager.setCookie(ApiUrls.getAuthUrl(), castgcCookie);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    public static void setCookie(Context context, String url, String value){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }

        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // removeSessionCookie clears every session cookie (those without an expiry) for all sites,
        // not just for url, before the new cookie is set.
        manager.removeSessionCookie();
        manager.setCookie(url, value);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }
}
