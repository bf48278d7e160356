package cn.sylatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The main search of the "new drugs" host (searchv2's SearchPresenter through DrugSearchApi and DrugService):
 * the suggestions, the lists of app/drug/search/item/{type}, the drugs of an ingredient in one dosage form and
 * the drug search of app/search/drug/info. A dosage form travels as one of the ids 1–41 that SearchPresenter
 * names (drugs.json dosageForms gives the id of each form name of the sample data); the categories are
 * drug.db's (drugs.json categories), the UpToDate topics pro.json's utdTopics.
 */
final class Search {
    private Search() {}

    /** The id of a form name of the sample data ("胶囊" → "4"), "" when the table has none. */
    static String dosageId(String form) {
        JsonObject f = Json.findBy(Data.list("drugs", "dosageForms"), "form", form.trim());
        return f == null ? "" : Json.str(f, "id");
    }

    /** The comma-joined ids of comma-joined form names: "胶囊,颗粒" → "4,5". */
    static String dosageIds(String forms) {
        Set<String> ids = new LinkedHashSet<>();
        for (String f : forms.split(",")) if (!dosageId(f).isEmpty()) ids.add(dosageId(f));
        return String.join(",", ids);
    }

    /**
     * QueryCompleteItem by sourceId: 0 ingredients, 1 drugs, 2 categories, 3 diseases, 5 UpToDate topics whose
     * name holds the keyword; ten at most.
     */
    static List<JsonObject> suggestions(String keyword) {
        List<JsonObject> r = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) return r;
        for (JsonObject i : Data.list("drugs", "inns")) {
            if (Json.matches(i, keyword, "name", "engName")) r.add(suggestion(Json.str(i, "name"), Json.num(i, "innId"), 0, Json.str(i, "innId"), dosageIds(Json.str(i, "dosages"))));
        }
        for (JsonObject d : Data.list("drugs", "drugs")) {
            if (Json.matches(d, keyword, "cnName", "engName")) r.add(suggestion(Json.str(d, "cnName"), Json.num(d, "drugId"), 1, Json.str(d, "innId"), dosageId(Json.str(d, "dosageForm"))));
        }
        for (JsonObject c : Data.list("drugs", "categories")) {
            if (Json.matches(c, keyword, "cnName")) r.add(suggestion(Json.str(c, "cnName"), Json.num(c, "id"), 2, "", ""));
        }
        for (JsonObject dis : Data.list("drugs", "diseases")) {
            if (Json.matches(dis, keyword, "name")) r.add(suggestion(Json.str(dis, "name"), Json.num(dis, "diseaseId"), 3, "", ""));
        }
        for (JsonObject t : Data.list("pro", "utdTopics")) {
            if (Json.matches(t, keyword, "title")) r.add(suggestion(Json.str(t, "title"), Json.num(t, "id"), 5, "", ""));
        }
        return r.size() > 10 ? new ArrayList<>(r.subList(0, 10)) : r;
    }

    private static JsonObject suggestion(String name, long origid, int sourceId, String innId, String dosage) {
        return Json.obj("name", name, "origid", origid, "sourceId", sourceId, "innId", innId, "dosage", dosage);
    }

    /**
     * MainSearchItem lists (SearchPresenter shows rows with an innId as ingredients, the others as drugs):
     * type 0 the drugs of the ingredient named keyword (the ingredients whose name holds it when none is so
     * named); 2 the ingredients of category origid and its subcategories, or its drugs that have none; 3 the
     * treating ingredients of the disease named keyword; otherwise the drugs whose names hold it.
     */
    static List<JsonObject> items(int type, String keyword, String origId) {
        String k = keyword == null ? "" : keyword.trim();
        if (type == 0) {
            JsonObject inn = Json.findBy(Data.list("drugs", "inns"), "name", k);
            if (inn != null) return drugs(d -> Json.str(d, "innId").equals(Json.str(inn, "innId")));
            List<JsonObject> inns = new ArrayList<>();
            for (JsonObject i : Data.list("drugs", "inns")) if (Json.matches(i, k, "name", "engName")) inns.add(ingredientItem(i, ""));
            if (!inns.isEmpty()) return inns;
        } else if (type == 2) {
            return categoryItems(origId == null || origId.isEmpty() ? null : origId, k);
        } else if (type == 3) {
            List<JsonObject> inns = new ArrayList<>();
            JsonObject dis = disease(k);
            if (dis != null) for (JsonElement e : dis.getAsJsonArray("innIds")) {
                JsonObject i = AppEndpoints.inn(e.getAsString());
                if (i != null) inns.add(ingredientItem(i, Json.str(dis, "diseaseId")));
            }
            return inns;
        }
        return drugs(d -> Json.matches(d, k, "cnName", "commonName", "engName", "companyName"));
    }

    /** The drugs of ingredient innId whose dosage form has the id formId (every form when formId is ""). */
    static List<JsonObject> innDosageDrugs(String innId, String formId) {
        return drugs(d -> Json.str(d, "innId").equals(innId) && (formId.isEmpty() || dosageId(Json.str(d, "dosageForm")).equals(formId)));
    }

    /** The disease named k, or else the first whose name holds it; null for an empty k. */
    static JsonObject disease(String k) {
        if (k == null || k.trim().isEmpty()) return null;
        List<JsonObject> diseases = Data.list("drugs", "diseases");
        JsonObject named = Json.findBy(diseases, "name", k.trim());
        if (named != null) return named;
        for (JsonObject dis : diseases) if (Json.matches(dis, k, "name")) return dis;
        return null;
    }

    /** Category origId (or the categories whose name holds k) with their subcategories: ingredients, else drugs. */
    private static List<JsonObject> categoryItems(String origId, String k) {
        List<JsonObject> categories = Data.list("drugs", "categories");
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject c : categories) if (origId != null ? origId.equals(Json.str(c, "id")) : Json.matches(c, k, "cnName")) ids.add(Json.str(c, "id"));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonObject c : categories) if (ids.contains(Json.str(c, "supId")) && ids.add(Json.str(c, "id"))) grew = true;
        }
        Predicate<JsonObject> inCategory = d -> ids.contains(Json.str(d, "cateId1")) || ids.contains(Json.str(d, "cateId2")) || ids.contains(Json.str(d, "cateId3"));
        Set<String> innIds = new LinkedHashSet<>();
        for (JsonObject d : Data.list("drugs", "drugs")) if (inCategory.test(d) && !Json.str(d, "innId").isEmpty()) innIds.add(Json.str(d, "innId"));
        List<JsonObject> items = new ArrayList<>();
        for (String innId : innIds) if (AppEndpoints.inn(innId) != null) items.add(ingredientItem(AppEndpoints.inn(innId), ""));
        return items.isEmpty() ? drugs(inCategory) : items;
    }

    private static JsonObject ingredientItem(JsonObject i, String diseaseId) {
        return Json.obj("showName", Json.str(i, "name"), "componentName", Json.str(i, "name"), "commonName", Json.str(i, "name"),
                "innId", Json.str(i, "innId"), "dosages", dosageIds(Json.str(i, "dosages")), "diseaseId", diseaseId, "sourceId", "0");
    }

    /** Drug rows (no innId, which SearchPresenter reads as a drug list). */
    private static List<JsonObject> drugs(Predicate<JsonObject> keep) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject d : Data.list("drugs", "drugs")) {
            if (!keep.test(d)) continue;
            items.add(Json.obj("showName", Json.str(d, "cnName"), "commonName", Json.str(d, "commonName"), "cnName", Json.str(d, "cnName"),
                    "companyName", Json.str(d, "companyName"), "standardForm", Json.str(d, "standardForm"), "drugId", Json.str(d, "drugId"),
                    "innId", "", "dosage", dosageId(Json.str(d, "dosageForm")), "sourceId", "1"));
        }
        return items;
    }

    /**
     * DrugSchRsp of app/search/drug/info: the drugs whose names hold the keyword and, when a disease is so named,
     * the drugs of its treating ingredients under the disease header (diseaseID, cnName); category 3 (the disease
     * search) the diseases whose name holds it.
     */
    static JsonObject drugInfo(Req q) {
        String keyword = q.get("keywords", "keyword");
        String cate = q.get("cateId");
        String component = q.get("componentId");
        List<JsonObject> hits = new ArrayList<>();
        if ("3".equals(q.get("category"))) {
            for (JsonObject dis : Data.list("drugs", "diseases")) {
                if (keyword != null && !keyword.isEmpty() && Json.str(dis, "name").contains(keyword)) {
                    hits.add(Json.obj("id", Json.num(dis, "diseaseId"), "showName", Json.str(dis, "name"), "cnName", Json.str(dis, "name")));
                }
            }
            Page<JsonObject> found = Page.of(hits, q.getInt("page", 1), 20, 20);
            return Json.nd(Json.obj("pageNum", found.pageNum, "total", found.total, "data", Json.arr(found.items)));
        }
        JsonObject disease = disease(keyword);
        JsonArray treating = disease == null ? new JsonArray() : disease.getAsJsonArray("innIds");
        for (JsonObject d : Data.list("drugs", "drugs")) {
            if (!Json.matches(d, keyword, "cnName", "commonName", "engName", "companyName") && !AppEndpoints.contains(treating, Json.str(d, "innId"))) continue;
            if (cate != null && !cate.isEmpty() && !(cate.equals(Json.str(d, "cateId1")) || cate.equals(Json.str(d, "cateId2")) || cate.equals(Json.str(d, "cateId3")))) continue;
            if (component != null && !component.isEmpty() && !component.equals(Json.str(d, "innId"))) continue;
            hits.add(Json.obj("id", Json.num(d, "drugId"), "cnName", Json.str(d, "cnName"), "commonName", Json.str(d, "commonName"),
                    "showName", Json.str(d, "cnName") + " " + Json.str(d, "standardForm"), "company", Json.str(d, "companyName"),
                    "vsName", Json.str(d, "engName"), "yb", Json.num(d, "yb") > 0 ? "医保" : "", "cf", Json.str(d, "cf"),
                    "createDate", Json.str(d, "createDate"), "type", Json.num(d, "category")));
        }
        Page<JsonObject> page = Page.of(hits, q.getInt("page", 1), 20, 20);
        return Json.nd(Json.obj("pageNum", page.pageNum, "total", page.total, "data", Json.arr(page.items),
                "disease", disease == null ? null : Json.obj("diseaseID", Json.num(disease, "diseaseId"), "cnName", Json.str(disease, "name"))));
    }
}
