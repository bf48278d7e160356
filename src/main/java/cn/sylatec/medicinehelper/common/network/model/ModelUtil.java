/*
 * Checks a raw JSON envelope that has code, message and data keys. success and parseData use the
 * same test: the code and message keys must both exist, and then either code is non-null and
 * equals CODE_SUCCESS or message equals MSG_SUCCESS. parseData also needs a data key, and
 * parseCode compares code against any value the caller gives.
 */
package cn.sylatec.medicinehelper.common.network.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
public class ModelUtil {
    private static final String CODE_SUCCESS = "success";
    private static final String MSG_SUCCESS = "成功";

    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String DATA = "data";

    public static boolean success(JsonObject json) {
        return json != null &&
                json.has(CODE) &&
                json.has(MESSAGE) &&
                ((!json.get(CODE).isJsonNull() && TextUtils.equals(json.get(CODE).getAsString(), CODE_SUCCESS)) ||
                        TextUtils.equals(json.get(MESSAGE).getAsString(), MSG_SUCCESS));
    }

    public static JsonObject parseData(JsonObject json) {
        if (json != null &&
                json.has(CODE) &&
                json.has(MESSAGE) &&
                json.has(DATA) &&
                ((!json.get(CODE).isJsonNull() && TextUtils.equals(json.get(CODE).getAsString(), CODE_SUCCESS)) ||
                        TextUtils.equals(json.get(MESSAGE).getAsString(), MSG_SUCCESS))) {
            JsonElement data = json.get(DATA);
            // A data value that is null, an array or a primitive makes this return null instead of
            // throwing.
            if (data == null || !data.isJsonObject())
                return null;
            return data.getAsJsonObject();
        }
        return null;
    }

    public static boolean parseCode(JsonObject json, String code) {
        // For example, parseCode(json, "10002") is true only when code is exactly that string; a
        // missing or JSON-null code gives false.
        return json != null && json.has(CODE) && !json.get(CODE).isJsonNull() && TextUtils.equals(json.get(CODE).getAsString(), code);
    }
}
