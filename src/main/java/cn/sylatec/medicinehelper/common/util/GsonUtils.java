/*
 * Shares one Gson instance, created when the class loads, to turn objects and lists into JSON and
 * to parse JSON into a given class.
 */
package cn.sylatec.medicinehelper.common.util;

import com.google.gson.Gson;

import java.util.List;

public class GsonUtils {

    private static Gson gson;

    static {
        if (null == gson) {
            gson = new Gson();
        }
    }
    public static String toJson(Object src) {
        return null != gson ? gson.toJson(src) : null;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T t = null;
        try {
            // A parse exception, such as from malformed JSON, is swallowed, and null is returned.
            t = gson.fromJson(json, classOfT);
        } catch (Exception e) {
        }
        return t;
    }

    /**
     * List to json
     */

    public static <T> String toJsonList(List<T> list) {

        return gson.toJson(list);

    }

}
