/*
 * Reads one pathway's cached JSON file and picks out the body for a given category. It also turns
 * the category 1 and 2 bodies into heading catalogs for the detail screen's drawer. loadCatalog
 * must run before the catalog getters return anything; until then they return empty lists.
 * loadCatalog also tells the view to disable the second tab when category 2 has no body.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

import android.text.Spanned;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 临床路径详情
 */
public class ClinicPathwayPresenter extends BasePresenter<PathwayDetailContract.PathwayDetailView> {

    private long pathwayId;
    //目录，应该存在Model层
    private ArrayList<Spanned> firstCatalog;
    /**
     * Stays null until a non-empty category 2 body has been parsed.
     */
    private ArrayList<Spanned> secondCatalog;

    public ClinicPathwayPresenter(PathwayDetailContract.PathwayDetailView view) {
        this.view = view;
    }

    /**
     * Each call reads the cached file twice, once per category. A category whose body is empty
     * leaves its list as it was, which is null on the first call.
     */
    public void loadCatalog(long pathwayId) {
        this.pathwayId = pathwayId;
        String firstBody = getBodyByCategory(pathwayId, 1l);
        String secondBody = getBodyByCategory(pathwayId, 2l);
        boolean secondBodyEmpty = TextUtils.isEmpty(secondBody);
        if (secondBodyEmpty) {
            // Runs on the view synchronously, so the view's tab views must already be bound.
            view.disableSecondTab();
        }
        //初始化第一页
        if (!TextUtils.isEmpty(firstBody)) {
            HtmlDetailResult tempResult = HtmlDetailResult.initPathWayCatalog(firstBody);
            // The list is reused and cleared rather than appended to, so calling this again from
            // onStart does not duplicate entries.
            if (firstCatalog == null) {
                firstCatalog = new ArrayList<>();
            } else {
                firstCatalog.clear();
            }
            firstCatalog.addAll(tempResult.catalog);
        }
        //初始化第二页
        if (!secondBodyEmpty) {
            HtmlDetailResult tempResult = HtmlDetailResult.initPathWayCatalog(secondBody);
            if (secondCatalog == null) {
                secondCatalog = new ArrayList<>();
            } else {
                secondCatalog.clear();
            }
            secondCatalog.addAll(tempResult.catalog);
        }
    }

    /**
     * Returns a new list of plain text with the span styling dropped. A null catalog gives an
     * empty list, which gotoCatalogItem treats as nothing to jump to.
     */
    private ArrayList<String> toStringList(ArrayList<Spanned> catalog) {
        ArrayList<String> stringCatalog = new ArrayList<>();
        if (catalog != null) {
            Iterator<Spanned> iterator = catalog.iterator();
            while (iterator.hasNext()) {
                stringCatalog.add(iterator.next().toString());
            }
        }
        return stringCatalog;
    }

    public ArrayList<String> getFirstCatalog() {
        return toStringList(firstCatalog);
    }

    public ArrayList<String> getSecondCatalog() {
        return toStringList(secondCatalog);
    }

    /**
     * 获取某一个类型的文章
     */
    public String getBodyByCategory(long pathwayId, long category) {
        // Expects an object whose "items" holds an array of objects, each with an integer
        // "category" and a string "body"; the first item that matches wins. For example, items
        // [{category:2, body:"A"}, {category:1, body:"B"}] with category 1 gives "B". The result
        // is "" when nothing matches or on any error.
        String bodyStr = "";
        try {
            String pathwayStr = "";
            // The file is read from disk only when the pathway is cached.
            if (CacheUtil.isPathwayCached(pathwayId)) {
                String path = FilePaths.getPathwayFilePath(pathwayId);
                pathwayStr = FileUtils.readTextFile(path);
            }
            JSONObject object = new JSONObject(pathwayStr);
            JSONArray array = new JSONArray(object.getString("items"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getInt("category") == category) {
                    bodyStr = item.getString("body");
                    break;
                }
            }
        } catch (IOException e) {
            //忽略上面的异常
        } catch (JSONException e) {
            // On a JSON error, such as unparsable text or a missing "items", "category" or "body",
            // the cached file is deleted if it exists and the caller still gets "".
            String path = FilePaths.getPathwayFilePath(pathwayId);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        return bodyStr;
    }
}
