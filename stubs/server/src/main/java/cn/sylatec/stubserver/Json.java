package cn.sylatec.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * JSON building and the envelopes the app's response models read:
 * <ul>
 * <li>{@link #nd} - the "new drugs" host (AppService; RetrofitProvider unwraps
 * {"code":"success","message":"","data":...} and turns any other code into ApiException(code, message));</li>
 * <li>{@link #results} / {@link #result} - CommonResults / CommonResult of the drugs-pro host (V1Service):
 * success, message, errorCode, results.items or results.item, count, page, pageSize;</li>
 * <li>{@link #dataList} - network.model.DataList: pageNum, pageSize, result, total.</li>
 * </ul>
 */
public final class Json {
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {}

    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    public static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(el(o));
        return a;
    }

    public static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable) return arr((Iterable<?>) v);
        return GSON.toJsonTree(v);
    }

    /** "new drugs" success envelope */
    public static JsonObject nd(Object data) {
        return obj("code", "success", "message", "", "data", data);
    }

    /** "new drugs" failure envelope: RetrofitProvider makes it ApiException(code, message) */
    public static JsonObject ndError(String code, String message) {
        return obj("code", code, "message", message, "data", null);
    }

    public static JsonObject results(List<? extends JsonElement> items, int count, int page, int pageSize) {
        return obj("success", true, "message", "", "errorCode", 0,
                "results", obj("items", arr(items)), "count", count, "page", page, "pageSize", pageSize);
    }

    public static JsonObject results(List<? extends JsonElement> items) {
        return results(items, items.size(), 1, items.size());
    }

    public static JsonObject result(JsonElement item) {
        return obj("success", true, "message", "", "errorCode", 0, "results", obj("item", item),
                "count", item == null ? 0 : 1, "page", 1, "pageSize", 1);
    }

    /** CommonResult(s) failure: errorCode 10002 is what tokenExpire() reads as "log in again" */
    public static JsonObject failure(int errorCode, String message) {
        return obj("success", false, "message", message, "errorCode", errorCode, "results", null);
    }

    public static JsonObject dataList(Page<JsonObject> page) {
        return obj("pageNum", page.pageNum, "pageSize", page.pageSize, "result", arr(page.items), "total", page.total);
    }

    // ---------- reading ----------

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static long num(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s.isEmpty() ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    public static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }

    /** A copy of o holding only these keys (those it has). */
    public static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) if (o.has(k)) r.add(k, o.get(k).deepCopy());
        return r;
    }

    public static List<JsonObject> filter(List<JsonObject> items, Predicate<JsonObject> keep) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : items) if (keep.test(o)) r.add(o);
        return r;
    }

    /** True when the keyword is empty or any of the fields contains it (case-insensitive). */
    public static boolean matches(JsonObject o, String keyword, String... fields) {
        if (keyword == null || keyword.trim().isEmpty()) return true;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        for (String f : fields) {
            if (str(o, f).toLowerCase(Locale.ROOT).contains(k)) return true;
        }
        return false;
    }

    public static JsonObject findBy(List<JsonObject> items, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : items) if (str(o, key).equals(value)) return o;
        return null;
    }
}
