package cn.sylatec.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The drugs host's /api/ (ApiUrls.getDrugsApiUrl; Retrofit interface GuideService through
 * SubjectGuideApi): departments and their subscription, guides (list, search, summary, related,
 * recommended for a drug), and the message box. Plain answers with success, as the models
 * (SubjectResponse, SubjectSyncRsp, MsgResults, CommonRspGuide, GuideExpandRsp, CommonRspItem) read.
 */
final class GuideEndpoints {
    private GuideEndpoints() {}

    static final int PAGE = 10;

    static void register(Router r, State s) {
        r.post("/api/section-list", q -> {
            String u = s.username(q);
            Set<Integer> mine = u == null ? null : s.user(u).subjects;
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject sub : Data.list("articles", "subjects")) {
                sub.addProperty("focusStatus", mine != null && mine.contains((int) Json.num(sub, "id")) ? 1 : 0);
                items.add(sub);
            }
            return Json.obj("success", true, "data", Json.arr(items));
        });
        r.post("/api/sync-subscription", q -> {
            String u = s.username(q);
            if (u == null) return Json.obj("success", false, "message", "账号验证失败，请尝试重新登录", "data", null);
            List<Integer> known = new ArrayList<>();
            for (JsonObject sub : Data.list("articles", "subjects")) known.add((int) Json.num(sub, "id"));
            Set<Integer> mine;
            synchronized (s) {
                State.User st = s.user(u);
                if (st.subjects == null) st.subjects = new LinkedHashSet<>();
                for (String id : q.all("add[]")) if (known.contains(toInt(id))) st.subjects.add(toInt(id));
                for (String id : q.all("delete[]")) st.subjects.remove(toInt(id));
                mine = new LinkedHashSet<>(st.subjects);
            }
            return Json.obj("success", true, "data", Json.arr(mine));
        });
        r.post("/api/message/new", q -> {
            String u = s.username(q);
            if (u == null) return Json.obj("success", false, "message", "账号验证失败，请尝试重新登录", "results", null);
            List<JsonObject> msgs = ProEndpoints.messages(s, u);
            List<JsonObject> unread = Json.filter(msgs, m -> Json.num(m, "status") == 2);
            int missions = 0;
            for (JsonObject t : Data.list("user", "dailyTasks")) missions++;
            if (s.user(u).signDays.contains(AppEndpoints.now(AppEndpoints.DATE))) missions--;
            return Json.obj("success", true, "results", Json.obj("limit", PAGE, "page", 1, "count", unread.size(),
                    "availableMissionCount", missions, "newMessageCount", unread.size(), "items", Json.arr(unread)));
        });
        r.post("/api/message/read", q -> {
            String u = s.username(q);
            if (u == null) return Json.obj("success", false, "message", "账号验证失败，请尝试重新登录");
            int id = q.getInt("messageId", 0);
            if (Json.findBy(Data.list("user", "messages"), "id", String.valueOf(id)) == null) return Json.obj("success", false, "message", "消息不存在");
            synchronized (s) {
                s.user(u).readMessages.add(id);
            }
            return Json.obj("success", true, "message", "");
        });
        r.get("/api/info", q -> {
            JsonObject a = Json.findBy(CmsEndpoints.articles(), "id", q.get("infoId"));
            if (a == null) return Json.obj("success", false, "message", "资讯不存在");
            return Json.obj("success", true, "message", CmsEndpoints.articleDetail(a, s.username(q), s));
        });

        r.post("/api/guide-list", q -> {
            String category = q.get("categoryId");
            if (category == null || category.isEmpty() || "0".equals(category)) {
                List<JsonObject> cats = new ArrayList<>();
                for (JsonObject c : Data.list("articles", "guideCategories")) {
                    int count = Json.filter(Data.list("articles", "guides"), g -> Json.str(g, "categoryId").equals(Json.str(c, "id"))).size();
                    cats.add(Json.obj("id", Json.num(c, "id"), "cnName", Json.str(c, "cnName"), "title", Json.str(c, "title"),
                            "description", Json.str(c, "description"), "picUrl", Json.str(c, "picUrl"), "guideCount", count));
                }
                return Json.obj("data", Json.arr(cats), "count", cats.size());
            }
            List<JsonObject> guides = Json.filter(Data.list("articles", "guides"), g -> Json.str(g, "categoryId").equals(category));
            guides.sort((a, b) -> Json.str(b, "publishDate").compareTo(Json.str(a, "publishDate")));
            return guidePage(guides, q.getInt("page", 1));
        });
        r.post("/api/guide-search", q -> {
            String k = q.get("keyword");
            List<JsonObject> guides = k == null || k.trim().isEmpty() ? new ArrayList<>()
                    : Json.filter(Data.list("articles", "guides"), g -> Json.matches(g, k, "title", "summary", "author", "magazine", "makerName"));
            return guidePage(guides, q.getInt("page", 1));
        });
        r.post("/api/guide-simple", q -> {
            JsonObject g = Json.findBy(Data.list("articles", "guides"), "id", q.get("guideId"));
            if (g == null) return Json.obj("success", false, "error", 404, "message", "指南不存在");
            return guideItem(g);
        });
        r.post("/api/guide-detail", q -> {
            JsonObject g = Json.findBy(Data.list("articles", "guides"), "id", q.get("guideId"));
            if (g == null) return Json.obj("success", false);
            // the guides of the same subject, by kind; "more" asks for one kind page by page
            String more = q.get("more");
            int page = q.getInt("page", 1);
            JsonObject rsp = Json.obj("success", true);
            for (String kind : new String[] {"translation", "history", "analyse", "original"}) {
                List<JsonObject> related = Json.filter(Data.list("articles", "guides"),
                        o -> !Json.str(o, "id").equals(Json.str(g, "id")) && Json.str(o, "categoryId").equals(Json.str(g, "categoryId"))
                                && kind.equals(Json.str(o, "kind")));
                Page<JsonObject> p = Page.of(related, kind.equals(more) ? page : 1, 3, 3);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject o : p.items) list.add(guideItem(o));
                rsp.add(kind, Json.obj("hasMore", p.hasMore(), "list", Json.arr(list)));
            }
            return rsp;
        });
        r.post("/api/guide-recommend", q -> {
            JsonObject d = Json.findBy(Data.list("drugs", "drugs"), "drugId", q.get("drugId"));
            List<JsonObject> items = new ArrayList<>();
            if (d != null) {
                for (JsonObject g : Data.list("articles", "guides")) {
                    if (AppEndpoints.contains(g.getAsJsonArray("innIds"), Json.str(d, "innId"))) items.add(guideItem(g));
                }
            }
            return Json.obj("success", true, "errorCode", 0, "message", "", "items", Json.arr(items));
        });
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonObject guidePage(List<JsonObject> guides, int page) {
        Page<JsonObject> p = Page.of(guides, page, PAGE, PAGE);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject g : p.items) items.add(guideItem(g));
        return Json.obj("data", Json.arr(items), "count", p.total);
    }

    /** GuideItem (publishDate as text). */
    static JsonObject guideItem(JsonObject g) {
        JsonObject o = guideBase(g);
        o.addProperty("publishDate", Json.str(g, "publishDate"));
        return o;
    }

    /** GuideVariant (publishDate in ms). */
    static JsonObject guideVariant(JsonObject g) {
        JsonObject o = guideBase(g);
        o.addProperty("publishDate", millis(Json.str(g, "publishDate")));
        return o;
    }

    /** No "error" field: the summary (SimpleGuideActivity) reads any error but -1 as a refusal. */
    private static JsonObject guideBase(JsonObject g) {
        return Json.obj("success", true, "message", "", "data", "", "id", Json.num(g, "id"), "guideId", Json.num(g, "id"),
                "title", Json.str(g, "title"), "summary", Json.str(g, "summary"), "author", Json.str(g, "author"),
                "magazine", Json.str(g, "magazine"), "year", Json.str(g, "year"), "size", Json.num(g, "size"),
                "makerName", Json.str(g, "makerName"), "maker", Json.str(g, "makerName"), "makerId", Json.num(g, "makerId"),
                "guideType", Json.num(g, "guideType"), "hot", Json.bool(g, "hot"), "download", Json.bool(g, "free") ? 1 : 0,
                "newSign", Json.str(g, "publishDate").compareTo("2023") >= 0, "fileType", Json.num(g, "fileType"), "value", 0);
    }

    /** DiseaseOtherData's GuideBean. */
    static JsonObject diseaseGuide(JsonObject g) {
        long t = millis(Json.str(g, "publishDate"));
        return Json.obj("id", Json.num(g, "id"), "fileId", Json.num(g, "id"), "title", Json.str(g, "title"), "year", Json.str(g, "year"),
                "magazine", Json.str(g, "magazine"), "author", Json.str(g, "author"), "publishDate", t, "modifyDate", t, "createDate", t,
                "guideType", Json.num(g, "guideType"), "newSign", false);
    }

    static String guideIdsForInn(String innId) {
        List<String> ids = new ArrayList<>();
        if (innId != null && !innId.isEmpty()) {
            for (JsonObject g : Data.list("articles", "guides")) {
                if (AppEndpoints.contains(g.getAsJsonArray("innIds"), innId)) ids.add(Json.str(g, "id"));
            }
        }
        return String.join(",", ids);
    }

    static long millis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

}
