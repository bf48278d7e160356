/*
 * Holds a response whose warning news list arrives as a JSON string in data, parsed into
 * WarningNewsItem objects on each getNewsList call.
 */
package cn.sylatec.medicinehelper.common.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NewsWarning {
    public boolean success;
    public String data;

    public ArrayList<WarningNewsItem> getNewsList() {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, which a plain class
        // literal would lose to erasure.
        Type listType = new TypeToken<ArrayList<WarningNewsItem>>() {
        }.getType();
        return gson.fromJson(data, listType);
    }


}
