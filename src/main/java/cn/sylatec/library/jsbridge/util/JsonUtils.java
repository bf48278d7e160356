/*
 * Parses JSON into a given class with one shared Gson instance, printing the stack trace and
 * returning null when parsing throws.
 */
package cn.sylatec.library.jsbridge.util;

import com.google.gson.Gson;

public class JsonUtils {
    private static Gson gson;

    static {
        if (gson == null) {
            gson = new Gson();
        }
    }

    public static <T> T fromJson(String jsonStr, Class<T> clazz) {
        T obj = null;
        try {
            obj = gson.fromJson(jsonStr, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
