package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Values kept in the app's shared preferences file, read back with a default of the same type.
 */
public class SharedPrefsUtils {

    static final String FILE_NAME = "share_data";

    private SharedPrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a String, Integer, Boolean, Float or Long; any other value is stored as its string.
     */
    public static void putSharedData(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * Reads the value of the default's type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSharedData(Context context, String key, T defaultValue) {
        SharedPreferences sp = prefs(context);
        Object result;
        if (defaultValue instanceof Integer) {
            result = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            result = sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            result = sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            result = sp.getLong(key, (Long) defaultValue);
        } else {
            result = sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
        }
        return (T) result;
    }

    /**
     * Stores the object as JSON.
     */
    public static void saveObject(Context context, String key, Object object) {
        prefs(context).edit().putString(key, new Gson().toJson(object)).apply();
    }
}
