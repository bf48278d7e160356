/*
 * Turns a list of event maps into a JSON array string using Gson.
 */
package cn.sylatec.library.log.util;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * 事件列表转 JSON
 */
public class ListSerializer {

    public static String serialize(List<Map<String, Object>> list) {
        return new Gson().toJson(list);
    }
}
