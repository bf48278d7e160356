/*
 * Warning-news response whose data field is itself a JSON string; getNewsList parses it with a
 * fresh Gson into WarningNewsItem entries on every call.
 */
package cn.sylatec.medicinehelper.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NewsWarning {
    public boolean success;
    public String data;

    public ArrayList<WarningNewsItem> getNewsList() {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<WarningNewsItem>>() {
        }.getType();
        ArrayList<WarningNewsItem> newsItems = gson.fromJson(data, listType);
        return newsItems;
    }
}
