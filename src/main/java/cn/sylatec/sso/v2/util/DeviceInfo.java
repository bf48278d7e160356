/*
 * Collects device, app-build and session facts as plain values, with most lookups turning a
 * missing or failing source into "". Device identity comes from DeviceIdProvider: the plain getter
 * lets runtime exceptions through, the "OrEmpty" getter swallows them, and the hashed getters
 * apply Md5Util only to non-empty ids. App values come from the PackageManager entry for the app's
 * own package and from its ApplicationInfo flags. Session values are read from the UserSession
 * singleton on every call, and the class itself holds no state.
 */
package cn.sylatec.sso.v2.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.sylatec.library.deviceid.DeviceIdProvider;
import cn.sylatec.sso.v2.UserSession;

/**
 * Device, app and session facts that the sign-in library hands to the other libraries (request
 * parameters "ac", "mc", "u", "vs", "vc", "hardName"...). The session values come from
 * {@link UserSession}.
 */
public class DeviceInfo {

    /**
     * Compared only against the running app's package name, so isAspirinApp and isAppSignEnabled
     * are true just in that one app.
     */
    private static final String ASPIRIN_PACKAGE = "cn.sylatec.android.aspirin";

    // ---- device ----

    /**
     * The device id sent as "ac".
     */
    public static String getDeviceId(Context context) {
        // A null id from the provider becomes "", but any exception it throws reaches the caller.
        String id = DeviceIdProvider.getDeviceId(context.getApplicationContext());
        return id == null ? "" : id;
    }

    /**
     * The device id sent as "mc", or "" when none can be had.
     */
    public static String getDeviceIdOrEmpty(Context context) {
        try {
            return getDeviceId(context);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getHashedDeviceIdOrEmpty(Context context) {
        String id = getDeviceIdOrEmpty(context);
        // An empty id stays "" instead of being hashed.
        return TextUtils.isEmpty(id) ? "" : Md5Util.md5(id);
    }

    public static String getAppCode(Context context) {
        return getDeviceId(context);
    }

    public static String getMachineCode(Context context) {
        return getDeviceIdOrEmpty(context);
    }

    public static String getUuid() {
        return "android";
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getHardwareName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the OS release, the same value as getSystemVersion; the app's own version name comes
     * from getDeviceName(Context).
     */
    public static String getAppVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getHashedDeviceType() {
        // No hashing is applied here, so the result equals getSystemVersion.
        return Build.VERSION.RELEASE;
    }

    public static String getHashedSystemInfo() {
        // For manufacturer "Acme", model "X1" and release "13" this gives "Acme_X1_13".
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and no active network both end in "".
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "";
            }
            // Every connected type other than Wi-Fi, Ethernet included, is reported as "MOBILE".
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---- app ----

    /**
     * The version name of the app (shown on the about pages, sent as "appVersion").
     */
    public static String getDeviceName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // The int version code is turned into text, so 42 becomes "42", or "" when the package
        // lookup fails.
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getChannel(Context context) {
        // The channel value is the version code string.
        return getVersionCode(context);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 requests no extra data; any exception, such as NameNotFoundException, gives
            // null, which the callers turn into "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAspirinApp(Context context) {
        return ASPIRIN_PACKAGE.equals(context.getPackageName());
    }

    /**
     * The aspirin app signs its requests with the account's appuid and signKey.
     */
    public static boolean isAppSignEnabled(Context context) {
        return isAspirinApp(context);
    }

    /**
     * A debuggable build talks to the development hosts and logs request bodies.
     */
    public static boolean isDevMode(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // True only when the FLAG_DEBUGGABLE bit is set in the manifest flags.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isSmsEnabled(Context context) {
        // SMS is enabled exactly when the build is debuggable.
        return isDevMode(context);
    }

    public static void logInfo(String msg) {
        Log.i("DeviceInfo", msg);
    }

    // ---- session ----

    public static boolean isLoggedIn(Context context) {
        // Each session getter fetches the singleton again, so it reflects the current sign-in
        // state with no caching in this class.
        return UserSession.getInstance(context).isLoggedIn();
    }

    public static String getUsername(Context context) {
        return UserSession.getInstance(context).getUsername();
    }

    /**
     * The user name of the signed-in account ("" when signed out).
     */
    public static String getSessionId(Context context) {
        UserSession session = UserSession.getInstance(context);
        return session.isLoggedIn() ? session.getUsername() : "";
    }

    public static String getHashedSessionId(Context context) {
        String id = getSessionId(context);
        // An empty id, as when signed out, returns "" without hashing.
        return TextUtils.isEmpty(id) ? "" : Md5Util.md5(id);
    }

    public static String getAvatar(Context context) {
        return UserSession.getInstance(context).getAvatarUrl();
    }

    public static String getAppUid(Context context) {
        return UserSession.getInstance(context).getAppUid();
    }

    public static String getAppToken(Context context) {
        // The token handed out is the session's sign key.
        return UserSession.getInstance(context).getSignKey();
    }

    public static UserSession.LoginType getAccountInfo(Context context) {
        // Returns the session's login type.
        return UserSession.getInstance(context).getLoginType();
    }
}
