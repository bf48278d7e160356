/*
 * Keeps per-user settings in the private "user_config" SharedPreferences: pro state and expiry,
 * auth type and section, activation flags and a code type. Most keys are a fixed prefix plus a
 * type, user id or version string, so each value has its own entry. Getters fall back to 0, "" or
 * false when nothing was stored. Writes use apply, which updates memory at once and writes to disk
 * in the background.
 */
package cn.sylatec.medicinehelper.common.favorite;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.TextHelper;

import java.util.Date;

public class UserConfig {

    private SharedPreferences prefs;

    public UserConfig(Context context) {
        prefs = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
    }

    public void setProState(String type, int state) {
        SharedPreferences.Editor editor = prefs.edit();
        // For example, setProState("42", 1) writes the key "pro_state_42", and a null type yields
        // the key "pro_state_null".
        editor.putInt("pro_state_" + type, state);
        editor.apply();
    }

    public int getProState(String type) {
        return prefs.getInt("pro_state_" + type, 0);
    }

    public void setProExpireDate(String type, String expireDate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pro_expire_date_" + type, expireDate);
        editor.apply();
    }

    public String getProExpireDate(String type) {
        return prefs.getString("pro_expire_date_" + type, "");
    }

    public void setCodeType(int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("code_type", type);
        editor.apply();
    }

    /**
     * 判断当前Pro是否已经过期
     *
     * @return Pro是否有效
     */
    public boolean isProValid() {
        // Reads through CommonApplication.userStore with the current SSO user id rather than
        // through this object's preferences; any state other than 1 is invalid.
        boolean valid = 1 == CommonApplication.userStore.getProState(CommonApplication.ssoUserId);
        if (!valid) {
            return false;
        }
        String expireDateStr = CommonApplication.userStore.getProExpireDate(CommonApplication.ssoUserId);
        Date expireDate = TextHelper.parseDate(expireDateStr);
        // When no date is parsed, expiry is not checked and a state of 1 alone counts as valid.
        // For example, state 1 with a past expire date makes currentTimeMills larger and returns
        // false.
        if (expireDate != null) {
            long expireTimeMills = expireDate.getTime();
            long currentTimeMills = System.currentTimeMillis();
            if (currentTimeMills > expireTimeMills) {
                // PRO过期
                return false;
            }
        }
        return true;
    }


    /**
     * 用户身份状态
     *
     * @param authType
     */
    public void setAuthType(String userId, int authType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auth_type_" + userId, authType);
        editor.apply();
    }


    public int getAuthType(String userId) {
        return prefs.getInt("auth_type_" + userId, 0);
    }

    /**
     * 用户认证信息
     *
     * @param authSection
     */
    public void setAuthSection(String userId, String authSection) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("auth_section_" + userId, authSection);
        editor.apply();
    }

    public String getAuthSection(String userId) {
        return prefs.getString("auth_section_" + userId, "");
    }

    /**
     * 用户是否激活
     */
    public void setUserActivate(boolean activate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_activate", activate);
        editor.apply();
    }

    public boolean isUserActivate() {
        return prefs.getBoolean("user_activate", false);
    }

    public void setUtdActivationCheck(String version, boolean checkResult) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("usr_utd_activation_check_" + version, checkResult);
        editor.apply();
    }

    /**
     * Shares its prefix with setUtdActivationCheck, so a lookup matches only when the argument
     * equals the version string used when storing; otherwise it returns false.
     */
    public boolean isUtdActivationCheck(String userId) {
        return prefs.getBoolean("usr_utd_activation_check_" + userId, false);
    }

    /**
     * Removes every key in this preferences file, across all users and types.
     */
    public void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }
}
