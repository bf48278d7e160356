/*
 * Keeps the signed-in user's credentials and profile in a process-wide singleton backed by
 * SharedPreferences. Each string field caches one preference key: its getter reads the key while
 * the field is empty, and its setter or save method updates the field and writes the key with
 * apply(). The preference file depends on the host package name. One package uses a file named
 * after this class and judges login by app uid plus sign key. Every other package uses a fixed
 * shared file, judges login by token, and on creation migrates an older JSON user record. Client
 * info, login type, completion state and flags live only in memory.
 */
package cn.sylatec.sso.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sylatec.sso.v2.model.SSOCompleteBean;
import cn.sylatec.sso.v2.model.SSODoctorUserBean;
import cn.sylatec.sso.v2.model.SSORegBean;
import cn.sylatec.sso.v2.model.SSOUserBean;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to store user/session into SharedPreference, or equivalent storage to persistent.
 */
public class UserSession {

    public static enum LoginType {
        USER_NAME, USER_PHONE
    }

    /**
     * Chosen once in the constructor; every read and write in this class goes through it.
     */
    private final SharedPreferences prefs;

    private boolean loginCompleted = false;

    /**
     * Each of these starts as an empty string, which the matching getter treats as not yet loaded,
     * so a value stored as empty is read from prefs again on every call.
     */
    private String token = "";
    private String username = "";
    private String sid = "";
    private String avatarUrl = "";
    private String avatarBigUrl = "";
    private String appUid = "";
    private String signKey = "";

    /**
     * Set only through setClientInfo and kept in memory, so they are lost when the process dies.
     */
    public String clientId;
    public String clientSecret;
    public String loginSource;

    private boolean needsBinding;

    private LoginType loginType;

    /**
     * In-memory flags read by isFlagSet; a flag that was never set reads as false.
     */
    private Map<String, Boolean> flags = new HashMap<>();

    private String packageName;

    private static UserSession instance;

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is kept instead of the caller's, so an activity passed in is not held for the life
     * of the process.
     */
    public static synchronized UserSession getInstance(Context context) {
        if (instance == null) {
            instance = new UserSession(context.getApplicationContext());
        }
        return instance;
    }

    private UserSession(Context context) {
        loginType = LoginType.USER_NAME;
        packageName = context.getPackageName();
        if (isAspirinApp()) {
            prefs = context.getSharedPreferences(UserSession.class.getName(), Context.MODE_PRIVATE);
            onInitPrefs();
        } else {
            prefs = context.getSharedPreferences("dxy_sso_v2", Context.MODE_PRIVATE);
            //restore from old sso user
            restoreLegacyUser();
        }
    }

    /**
     * Moves the older single-JSON user record into the per-field keys. Only non-empty fields are
     * copied. The old key is removed even when its value is empty, so a later start finds no key
     * and skips the migration.
     */
    private void restoreLegacyUser() {
        if (prefs.contains("pref_sso_user_info")) {
            final String json = prefs.getString("pref_sso_user_info", null);
            if (!TextUtils.isEmpty(json)) {
                SSOUserBean user = new Gson().fromJson(json, SSOUserBean.class);
                String username = user.username;
                String profileImg = user.profile_img;
                String sid = user.sid;
                if (!TextUtils.isEmpty(username)) {
                    setUsername(username);
                }
                if (!TextUtils.isEmpty(profileImg)) {
                    setAvatarUrl(profileImg);
                    refreshBigAvatarUrl();
                }
                if (!TextUtils.isEmpty(sid)) {
                    saveSid(sid);
                }
            }
            prefs.edit().remove("pref_sso_user_info").apply();
        }
    }

    private boolean isAspirinApp() {
        return "cn.sylatec.android.aspirin".equals(packageName);
    }

    private void onInitPrefs() {
    }

    /**
     * Example: a stored token "abc123" has 6 characters and counts as logged out, while any token
     * longer than 10 characters counts as logged in.
     */
    public boolean isLoggedIn() {
        if (isAspirinApp()) {
            String appUid = getAppUid();
            String signKey = getSignKey();
            return !TextUtils.isEmpty(appUid) && !TextUtils.isEmpty(signKey);
        } else {
            String token = getToken();
            return !TextUtils.isEmpty(token) && token.length() > 10;
        }
    }

    /**
     * An empty in-memory token triggers a prefs read, so after clear() this reads the key again
     * and gets the empty string written there.
     */
    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = prefs.getString("pref_sso_token", "");
        }
        return token;
    }

    /**
     * The field is set before the asynchronous apply(), so getToken returns the new value at once.
     */
    private void saveToken(String token) {
        this.token = token;
        prefs.edit().putString("pref_sso_token", token).apply();
    }

    public String getUsername() {
        if (TextUtils.isEmpty(username)) {
            username = prefs.getString("pref_sso_username", "");
        }
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        prefs.edit().putString("pref_sso_username", username).apply();
    }

    public String getAppUid() {
        if (TextUtils.isEmpty(appUid)) {
            appUid = prefs.getString("pref_sso_appuid", "");
        }
        return appUid;
    }

    private void saveAppUid(String appUid) {
        this.appUid = appUid;
        prefs.edit().putString("pref_sso_appuid", appUid).apply();
    }

    public String getSignKey() {
        if (TextUtils.isEmpty(signKey)) {
            signKey = prefs.getString("pref_sso_signkey", "");
        }
        return signKey;
    }

    private void saveSignKey(String signKey) {
        this.signKey = signKey;
        prefs.edit().putString("pref_sso_signkey", signKey).apply();
    }

    public String getSid() {
        if (TextUtils.isEmpty(sid)) {
            sid = prefs.getString("pref_sso_sid", "");
        }
        return sid;
    }

    private void saveSid(String sid) {
        this.sid = sid;
        prefs.edit().putString("pref_sso_sid", sid).apply();
    }

    public String getAvatarUrl() {
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = prefs.getString("pref_sso_avatar_url", "");
        }
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        prefs.edit().putString("pref_sso_avatar_url", avatarUrl).apply();
    }

    public String getAvatarBigUrl() {
        if (TextUtils.isEmpty(avatarBigUrl)) {
            avatarBigUrl = prefs.getString("pref_sso_avatar_big_url", "");
        }
        return avatarBigUrl;
    }

    /**
     * Derives the large avatar from the stored small one by swapping the size segment:
     * "/avatars/48/abc.jpg" becomes "/avatars/120/abc.jpg". Anything that does not start with
     * "/avatars/48/", such as a full URL, is stored unchanged. It reads getAvatarUrl, so it must
     * run after setAvatarUrl.
     */
    private void refreshBigAvatarUrl() {
        avatarBigUrl = getAvatarUrl();
        if (!TextUtils.isEmpty(avatarBigUrl) && avatarBigUrl.startsWith("/avatars/48/")) {
            avatarBigUrl = avatarBigUrl.replace("/avatars/48/", "/avatars/120/");
        }
        prefs.edit().putString("pref_sso_avatar_big_url", avatarBigUrl).apply();
    }

    /**
     * Copies only the non-empty fields of a sign-in result, so a partial response leaves earlier
     * values in place; a null user changes nothing.
     */
    public void saveUser(SSOUserBean user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.token)) {
                saveToken(user.token);
            }
            if (!TextUtils.isEmpty(user.username)) {
                setUsername(user.username);
            }
            if (!TextUtils.isEmpty(user.profile_img)) {
                setAvatarUrl(user.profile_img);
                refreshBigAvatarUrl();
            }
            if (!TextUtils.isEmpty(user.sid)) {
                saveSid(user.sid);
            }
        }
    }

    /**
     * Same field-by-field merge as saveUser, applied to a registration result.
     */
    public void saveRegistration(SSORegBean reg) {
        if (reg != null) {
            if (!TextUtils.isEmpty(reg.token)) {
                saveToken(reg.token);
            }
            if (!TextUtils.isEmpty(reg.username)) {
                setUsername(reg.username);
            }
            if (!TextUtils.isEmpty(reg.profile_img)) {
                setAvatarUrl(reg.profile_img);
                refreshBigAvatarUrl();
            }
            if (!TextUtils.isEmpty(reg.sid)) {
                saveSid(reg.sid);
            }
        }
    }

    /**
     * Unlike saveUser, the token is written without an emptiness check, so whatever the result
     * carries replaces the stored token.
     */
    public void saveCompleteResult(SSOCompleteBean complete) {
        if (complete != null) {
            saveToken(complete.token);
        }
    }

    /**
     * Stores the app uid and sign key that isLoggedIn checks for the package that uses them; empty
     * values are skipped.
     */
    public void saveDoctorUser(SSODoctorUserBean user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.appuid)) {
                saveAppUid(user.appuid);
            }
            if (!TextUtils.isEmpty(user.signKey)) {
                saveSignKey(user.signKey);
            }
        }
    }

    /**
     * Empties every persisted credential and profile key. refreshBigAvatarUrl runs after the
     * avatar is cleared, so the large avatar is also stored as empty. Client info, login type, the
     * completed state and flags are left untouched.
     */
    public void clear() {
        saveToken("");
        setUsername("");
        saveSid("");
        setAvatarUrl("");
        refreshBigAvatarUrl();

        saveAppUid("");
        saveSignKey("");
    }

    public void setClientInfo(String clientId, String clientSecret, String loginSource,
                              LoginType loginType) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.loginSource = loginSource;
        this.loginType = loginType;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginCompleted(boolean loginCompleted) {
        this.loginCompleted = loginCompleted;
    }

    public boolean isLoginCompleted() {
        return loginCompleted;
    }

    public boolean isNeedsBinding() {
        return needsBinding;
    }

    public boolean isFlagSet(String flag) {
        // A missing key gives null from the map, and the first test turns that into false instead
        // of unboxing null.
        return flags.get(flag) != null && flags.get(flag);
    }

    public void setFlag(String flag, boolean value) {
        flags.put(flag, value);
    }

    public String getDeviceName() {
        // Read straight from prefs each time, with no cache; nothing in this class writes this
        // key.
        return prefs.getString("pref_device_name", "");
    }
}
