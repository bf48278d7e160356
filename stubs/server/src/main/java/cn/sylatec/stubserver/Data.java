package cn.sylatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sample data: one JSON file per subject in stubs/server/data/ (on the class path as data/*.json).
 * Each file is an object whose keys are lists (arrays of objects) or single objects. Read once; the
 * handlers never change it (what users change lives in {@link State}).
 */
public final class Data {
    private static final ConcurrentHashMap<String, JsonObject> FILES = new ConcurrentHashMap<>();

    private Data() {}

    public static JsonObject file(String name) {
        return FILES.computeIfAbsent(name, Data::load);
    }

    private static JsonObject load(String name) {
        String res = "/data/" + name + ".json";
        try (InputStream in = Data.class.getResourceAsStream(res)) {
            if (in == null) throw new IllegalStateException("no sample data " + res);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(res, e);
        }
    }

    /** The list under key in file; deep copies, so a handler may change what it returns. */
    public static List<JsonObject> list(String file, String key) {
        JsonElement e = file(file).get(key);
        List<JsonObject> r = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : (JsonArray) e) r.add(item.getAsJsonObject().deepCopy());
        }
        return r;
    }

    public static JsonObject object(String file, String key) {
        JsonElement e = file(file).get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject().deepCopy() : new JsonObject();
    }
}
