/*
 * Keeps the hybrid package's small settings in one private preferences file. putPreference picks
 * the typed setter from the value's class, and getPreference picks the typed getter from the
 * default's class, so a key must be read with a default of the same type it was written with.
 */
package cn.sylatec.library.hybrid.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The hybrid package state in its own preferences file. Values are Strings, Integers or Booleans;
 * a read gives back the type of the default.
 */
public class PreferenceUtils {
    private static final String NAME = "dxy_hybrid";

    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any other value is stored as its text; for example, a Long 5 is stored as "5". A
            // null value stores a null string.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Object getPreference(Context context, String key, Object defValue) {
        SharedPreferences prefs = prefs(context);
        if (defValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defValue);
        }
        return prefs.getString(key, defValue == null ? null : defValue.toString());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
