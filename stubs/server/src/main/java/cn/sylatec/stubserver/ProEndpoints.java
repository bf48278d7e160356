package cn.sylatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The drugs-pro host (ApiUrls.getDrugsUserApiUrl, "/user/api/"; Retrofit interface V1Service through
 * ProDrugApi and DrugSearchApi). Answers are CommonResults ({@link Json#results}) or CommonUtdResult.
 * Pro content (exam details, guide downloads, UpToDate topics) needs a Pro account: the answer is
 * success false with a message otherwise. A missing session answers errorCode 10002.
 */
final class ProEndpoints {
    private ProEndpoints() {}

    static final String P = "/user/api/v1.0/";

    interface UserHandler {
        Object handle(Req req, String username) throws Exception;
    }

    static Router.Handler signedIn(State s, UserHandler h) {
        return q -> {
            String u = s.username(q);
            if (u == null) return Json.failure(10002, "账号验证失败，请尝试重新登录");
            return h.handle(q, u);
        };
    }

    static void register(Router r, State s) {
        r.get(P + "base/renewMsg", q -> Json.results(Data.list("pro", "renew")));
        r.get(P + "base/constants", signedIn(s, (q, u) -> Json.results(list(AppEndpoints.activePro(s, u)))));
        r.get(P + "base/msg/{msg}", q -> {
            JsonElement qs = Data.object("user", "proQuestions").get(q.path("msg"));
            List<JsonObject> items = new ArrayList<>();
            if (qs != null) {
                int order = 1;
                for (JsonElement e : qs.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    items.add(Json.obj("orderId", order++, "question", Json.str(o, "title"), "answer", Json.str(o, "content"),
                            "title", Json.str(o, "title"), "content", Json.str(o, "content")));
                }
            }
            return Json.results(items);
        });
        r.get(P + "version/list", q -> Json.results(Data.list("pro", "versions")));

        // drugs: interactions, compatibility, medicare and price, actions
        r.post(P + "action/query", q -> {
            List<String> ids = ids(q.get("ids", ""));
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject i : Data.list("drugs", "interactions")) {
                // the detail page asks by the action id of a result row (DrugAction.drugActionId)
                if (ids.contains(String.valueOf(Json.num(i, "id")))) {
                    items.add(Json.obj("id", Json.num(i, "id"), "level", Json.num(i, "level"), "literatureLevel", 2,
                            "name1", Json.str(AppEndpoints.inn(Json.str(i, "inn1")), "name"), "name2", Json.str(AppEndpoints.inn(Json.str(i, "inn2")), "name"),
                            "description1", Json.str(i, "description"), "description2", "", "mechanism", Json.str(i, "mechanism"),
                            "influence", Json.str(i, "description"), "measures", Json.str(i, "management")));
                }
            }
            return Json.results(items);
        });
        r.get(P + "drug/drugAction", q -> {
            List<String> names = ids(q.get("innNames", ""));
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject i : Data.list("drugs", "interactions")) {
                // an asked ingredient first: with one asked, innName2 is its partner, the name the result list shows
                boolean asked1 = names.contains(Json.str(AppEndpoints.inn(Json.str(i, "inn1")), "name"));
                JsonObject a = AppEndpoints.inn(Json.str(i, asked1 ? "inn1" : "inn2"));
                JsonObject b = AppEndpoints.inn(Json.str(i, asked1 ? "inn2" : "inn1"));
                if (names.contains(Json.str(a, "name"))) {
                    items.add(Json.obj("drugToActionId", Json.num(i, "id"), "drugActionId", Json.str(i, "id"), "level", Json.num(i, "level"),
                            "innName1", Json.str(a, "name"), "innName2", Json.str(b, "name"),
                            "innName1Pinyin", Json.str(a, "engName"), "innName2Pinyin", Json.str(b, "engName")));
                }
            }
            return Json.results(items);
        });
        r.post(P + "drug/compatibility/single", q -> Json.results(list(compatibility(ids(q.get("innId", "")), false))));
        r.post(P + "drug/compatibility/multi", q -> Json.results(list(compatibility(ids(q.get("innIds", "")), true))));
        r.post(P + "drug/compatibility/detail/{kind}/{id}", q -> {
            JsonObject c = Json.findBy(Data.list("drugs", "compatibility"), "id", q.path("id"));
            if (c == null || !Json.str(c, "kind").equals(q.path("kind"))) return Json.failure(404, "配伍记录不存在");
            JsonObject a = AppEndpoints.inn(Json.str(c, "inn1"));
            JsonObject b = AppEndpoints.inn(Json.str(c, "inn2"));
            return Json.results(list(Json.obj("name", Json.str(a, "name") + " + " + Json.str(b, "name"), "status", String.valueOf(Json.num(c, "result")),
                    "title1", Json.str(a, "name"), "title2", Json.str(b, "name"), "value1", "", "value2", "", "nameValue", "",
                    "physical", Json.str(c, "description"), "stability", Json.str(c, "description"), "container", "", "storage", "",
                    "studyPeriod", "", "test", "")));
        });
        r.get(P + "drug/medicareAndprice", q -> {
            JsonObject d = Json.findBy(Data.list("drugs", "drugs"), "drugId", q.get("drugId"));
            if (d == null) return Json.failure(404, "药品不存在");
            JsonObject m = Json.findBy(Data.list("drugs", "medicare"), "innId", Json.str(d, "innId"));
            JsonObject inn = AppEndpoints.inn(Json.str(d, "innId"));
            List<JsonObject> prices = new ArrayList<>();
            for (JsonObject p : Data.list("drugs", "prices")) {
                if (Json.str(p, "drugId").equals(Json.str(d, "drugId"))) {
                    prices.add(Json.obj("standard", Json.str(p, "standard"), "code", Json.str(p, "code"), "shop", Json.str(p, "shop"),
                            "phone", Json.str(p, "phone"), "price", Double.parseDouble(Json.str(p, "price"))));
                }
            }
            return Json.results(list(Json.obj(
                    "baseInfo", Json.obj("warning", Json.str(d, "warning"), "url", ""),
                    "drugPrice", Json.arr(prices),
                    "innPregnancy", inn == null ? null : Json.obj("lrcreliability", Json.str(inn, "lrc"), "lrcexplain", "哺乳期分级 " + Json.str(inn, "lrc")),
                    "medicare", m == null ? null : Json.pick(m, "payment", "province", "dosageForms", "scope", "commonName", "otc", "type"))));
        });
        r.get(P + "drug/disease/detail", q -> {
            JsonObject dis = Json.findBy(Data.list("drugs", "diseases"), "diseaseId", q.get("diseaseId"));
            if (dis == null) return Json.failure(404, "疾病不存在");
            return Json.results(list(Json.obj("defination", Json.str(dis, "summary"), "diagnosis", Json.str(dis, "diagnosis"),
                    "differential", Json.str(dis, "differential"), "treatment", Json.str(dis, "therapy"))));
        });
        r.get(P + "drug/disease/detail/other", q -> {
            String id = q.get("diseaseId");
            JsonObject dis = Json.findBy(Data.list("drugs", "diseases"), "diseaseId", id);
            if (dis == null) return Json.failure(404, "疾病不存在");
            JsonObject extra = Data.object("pro", "diseaseExtra").getAsJsonObject(id);
            List<JsonObject> utd = new ArrayList<>();
            List<JsonObject> tests = new ArrayList<>();
            if (extra != null) {
                for (JsonElement e : extra.getAsJsonArray("utd")) {
                    JsonObject t = e.getAsJsonObject();
                    utd.add(Json.obj("id", Json.str(t, "id"), "title", Json.str(t, "title"), "url", ""));
                }
                for (JsonElement e : extra.getAsJsonArray("tests")) {
                    JsonObject item = Json.findBy(Data.list("pro", "examItems"), "itemId", e.getAsString());
                    if (item != null) tests.add(Json.obj("itemId", Json.str(item, "itemId"), "categoryId", Json.str(item, "categoryId"),
                            "title", Json.str(item, "title"), "charTag", Json.str(item, "charTag"), "tag", Json.str(item, "tag")));
                }
            }
            List<JsonObject> components = new ArrayList<>();
            for (JsonElement e : dis.getAsJsonArray("innIds")) {
                JsonObject inn = AppEndpoints.inn(e.getAsString());
                components.add(Json.obj("componentId", e.getAsString(), "componentName", Json.str(inn, "name"), "routeId", ""));
            }
            // the guides the disease names (drug.db's guide ids), as DiseaseOtherData.guide reads them
            List<JsonObject> guides = new ArrayList<>();
            for (JsonElement e : dis.getAsJsonArray("guideIds")) {
                JsonObject g = Json.findBy(Data.list("articles", "guides"), "id", e.getAsString());
                if (g != null) guides.add(GuideEndpoints.diseaseGuide(g));
            }
            return Json.results(list(Json.obj("upToDate", Json.arr(utd), "relDiseaseComponent", Json.arr(components), "relTestItem", Json.arr(tests),
                    "guide", Json.arr(guides))));
        });
        r.post(P + "drug/inn/simple/data", q -> {
            JsonObject inn = AppEndpoints.inn(q.get("innId"));
            if (inn == null) return Json.failure(404, "成分不存在");
            // one object holding the ingredient's evidence sections by their numbers (3 generic name, 4 adult dose …
            // 100 references): dataType 1 only tells which sections there are, otherwise each section's text
            // encrypted with the database key of the asking app's version, as the detail page decrypts it
            boolean overview = "1".equals(q.get("dataType"));
            String key = dbKey(q.header("app-version"));
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject e : Data.list("pro", "ebm")) {
                if (!Json.str(e, "innId").equals(q.get("innId")) || !e.has("sections")) continue;
                JsonObject item = new JsonObject();
                for (java.util.Map.Entry<String, JsonElement> section : e.getAsJsonObject("sections").entrySet()) {
                    if (overview) item.addProperty(section.getKey(), true);
                    else item.addProperty(section.getKey(), encryptAes(section.getValue().getAsString(), key));
                }
                items.add(item);
            }
            return Json.results(items);
        });
        r.get(P + "drug/inn/ebm/search", q -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject e : Data.list("pro", "ebm")) {
                if (Json.matches(e, q.get("searchWord"), "cnName", "content")) items.add(Json.obj("cnName", Json.str(e, "cnName"), "id", Json.num(e, "innId"), "postLabelId", Json.num(e, "postLabelId")));
            }
            return Json.results(items);
        });

        // guides
        r.get(P + "guide/new/list", q -> {
            List<JsonObject> guides = Data.list("articles", "guides");
            // normalId: a department (subject) id, the guides of the categories under it; "0" all departments
            String subject = q.get("normalId");
            if (subject != null && !subject.isEmpty() && !"0".equals(subject)) {
                List<String> cats = new ArrayList<>();
                for (JsonObject c : Data.list("articles", "guideCategories")) if (Json.str(c, "subjectId").equals(subject)) cats.add(Json.str(c, "id"));
                guides = Json.filter(guides, g -> cats.contains(Json.str(g, "categoryId")));
            }
            // orderType 11: hottest first; otherwise (10) newest first
            boolean hot = "11".equals(q.get("orderType"));
            guides.sort((a, b) -> hot && Json.bool(a, "hot") != Json.bool(b, "hot") ? (Json.bool(a, "hot") ? -1 : 1)
                    : Json.str(b, "publishDate").compareTo(Json.str(a, "publishDate")));
            Page<JsonObject> page = Page.of(guides, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20);
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject g : page.items) items.add(GuideEndpoints.guideVariant(g));
            return Json.results(items, page.total, page.pageNum, page.pageSize);
        });
        r.get(P + "guide/search/diseaseId/{dis_id}", q -> {
            List<JsonObject> guides = Json.filter(Data.list("articles", "guides"), g -> AppEndpoints.contains(g.getAsJsonArray("diseaseIds"), q.path("dis_id")));
            Page<JsonObject> page = Page.of(guides, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20);
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject g : page.items) items.add(GuideEndpoints.guideItem(g));
            return Json.results(items, page.total, page.pageNum, page.pageSize);
        });
        r.get(P + "guide/show_list_with_count", q -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject m : Data.list("articles", "makers")) {
                int count = Json.filter(Data.list("articles", "guides"), g -> Json.str(g, "makerId").equals(Json.str(m, "id"))).size();
                items.add(Json.obj("id", Json.num(m, "id"), "name", Json.str(m, "name"), "count", count));
            }
            return Json.results(items);
        });
        r.get(P + "guide/select_with_condtion", q -> {
            // type 2: by maker (FramerGuideListActivity); type 1: by category. orderbyType 11: hottest first, else newest first
            String id = q.get("id");
            int type = q.getInt("type", 1);
            List<JsonObject> guides = Json.filter(Data.list("articles", "guides"),
                    g -> Json.str(g, type == 2 ? "makerId" : "categoryId").equals(id));
            boolean newest = q.getInt("orderbyType", 10) != 11;
            guides.sort((a, b) -> newest || Json.bool(a, "hot") == Json.bool(b, "hot")
                    ? Json.str(b, "publishDate").compareTo(Json.str(a, "publishDate")) : (Json.bool(a, "hot") ? -1 : 1));
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject g : guides) items.add(GuideEndpoints.guideItem(g));
            return Json.results(items);
        });
        r.post(P + "guide/download", signedIn(s, (q, u) -> {
            JsonObject g = Json.findBy(Data.list("articles", "guides"), "id", q.get("guideId"));
            if (g == null) return Json.failure(404, "指南不存在");
            if (!Json.bool(g, "free") && !s.isPro(u)) return Json.failure(403, "开通 Pro 后可下载此指南");
            return Json.results(list(Json.obj("category", Json.num(g, "categoryId"), "title", Json.str(g, "title"), "body", Json.str(g, "body"),
                    "data", Json.str(g, "body"))));
        }));

        r.get(P + "guide/pdf/download/{id}", signedIn(s, (q, u) -> {
            JsonObject g = Json.findBy(Data.list("articles", "guides"), "id", q.path("id"));
            if (g == null) return Resp.json(404, Json.failure(404, "指南不存在"));
            if (!Json.bool(g, "free") && !s.isPro(u)) return Resp.json(403, Json.failure(403, "开通 Pro 后可下载此指南"));
            return new Resp(200, "application/pdf", LibEndpoints.pdf("Guide " + Json.str(g, "id") + " " + Json.str(g, "year")));
        }));

        // lab tests (exam)
        r.get(P + "test/category", q -> {
            long parent = Long.parseLong(q.get("parentCategoryId", "0").replaceAll("\\D", "0"));
            // deep: how many levels of the tree below the parent to answer (the exam tabs ask 2), "true" all
            String deep = q.get("deep", "1");
            int levels = "true".equals(deep) ? Integer.MAX_VALUE : Math.max(1, (int) parseLong(deep));
            return Json.results(examCategories(parent, levels));
        });
        r.get(P + "test/item/list", q -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject i : Data.list("pro", "examItems")) {
                if (Json.str(i, "categoryId").equals(q.get("categoryId"))) items.add(examListItem(i));
            }
            return Json.results(items);
        });
        r.get(P + "test/item/search", q -> {
            List<JsonObject> items = new ArrayList<>();
            String k = q.get("searchWord");
            if (k != null && !k.trim().isEmpty()) {
                for (JsonObject i : Data.list("pro", "examItems")) if (Json.matches(i, k, "title", "tag")) items.add(examListItem(i));
            }
            return Json.results(items);
        });
        r.get(P + "test/item/detail", q -> {
            JsonObject i = Json.findBy(Data.list("pro", "examItems"), "itemId", q.get("itemId"));
            if (i == null) return Json.failure(404, "检验项目不存在");
            String u = s.username(q);
            if (!Json.bool(i, "free") && !s.isPro(u)) return Json.failure(403, "开通 Pro 后可查看此检验项目");
            // the sections go out encrypted with the database key of the asking app's version, as the app decrypts them
            String key = dbKey(q.header("app-version"));
            JsonObject item = Json.obj("itemId", Json.num(i, "itemId"), "title", Json.str(i, "title"), "tag", Json.str(i, "tag"));
            for (String section : EXAM_SECTIONS) {
                if (i.has(section)) item.addProperty(section, encryptAes(Json.str(i, section), key));
            }
            return Json.results(list(item));
        });

        // packages of drug data (data update, offline packages)
        r.post(P + "pkg/update/status", signedIn(s, (q, u) -> {
            long since = parseLong(q.get("baseTimestamp"));
            return Json.results(packagesAfter(since));
        }));
        r.post(P + "pkg/update/notice", signedIn(s, (q, u) -> Json.results(new ArrayList<JsonObject>())));
        r.get(P + "pkg/update/status/polymerization", signedIn(s, (q, u) -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject c : Data.list("pro", "packageCategories")) items.add(c);
            return Json.results(items);
        }));
        r.get(P + "packing/categoryDownloadUrlList", signedIn(s, (q, u) -> Json.results(Data.list("pro", "packageCategories"))));

        // UpToDate
        Router.Handler utd = q -> {
            String u = s.username(q);
            String url = q.get("url", "");
            // the app adds username to every signed-in request: only the account url asks for the user's info
            if (url.endsWith("account/userInfo")) {
                return utdResult(list(Json.obj("username", u == null ? "" : u, "remainDays", 0, "status", s.isPro(u) ? 1 : 0, "cookie", null)), 1, 1);
            }
            if (q.get("searchTerm") != null) {
                List<JsonObject> hits = new ArrayList<>();
                for (JsonObject t : Data.list("pro", "utdTopics")) {
                    if (Json.matches(t, q.get("searchTerm"), "title")) hits.add(Json.obj("id", Json.str(t, "id"), "title", Json.str(t, "title"), "url", Json.str(t, "url")));
                }
                Page<JsonObject> page = Page.of(hits, q.getInt("page", 1), 10, 10);
                return utdResult(page.items, page.total, page.pageNum);
            }
            if (q.get("topicId") != null) {
                JsonObject t = Json.findBy(Data.list("pro", "utdTopics"), "id", q.get("topicId"));
                if (t == null) return Json.obj("success", false, "message", "专题不存在", "errorCode", 404);
                if (!s.isPro(u)) return Json.obj("success", false, "message", "开通后可阅读 UpToDate 专题", "errorCode", 403);
                return Json.obj("success", true, "message", "", "errorCode", 0, "results", Json.obj("item", t));
            }
            if (url.contains("price") || url.contains("policy")) {
                return utdResult(Data.list("pro", "utdPricePolicies"), 2, 1);
            }
            return utdResult(new ArrayList<JsonObject>(), 0, 1);
        };
        r.get(P + "utd/getMsg", utd);
    }

    // ---------- helpers ----------

    static List<JsonObject> list(JsonObject o) {
        List<JsonObject> l = new ArrayList<>();
        l.add(o);
        return l;
    }

    static List<String> ids(String csv) {
        List<String> r = new ArrayList<>();
        for (String s : csv.split("[,;\\s]+")) if (!s.isEmpty()) r.add(s);
        return r;
    }

    static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Compatibility of the ingredients: single = each pair with the first one; multi = every pair among them. */
    static JsonObject compatibility(List<String> inns, boolean multi) {
        JsonArray solution = new JsonArray();
        JsonArray ysite = new JsonArray();
        JsonArray admix = new JsonArray();
        for (JsonObject c : Data.list("drugs", "compatibility")) {
            String a = Json.str(c, "inn1");
            String b = Json.str(c, "inn2");
            boolean hit = multi ? inns.contains(a) && inns.contains(b)
                    : !inns.isEmpty() && (a.equals(inns.get(0)) || b.equals(inns.get(0)));
            if (!hit) continue;
            JsonObject ia = AppEndpoints.inn(a);
            JsonObject ib = AppEndpoints.inn(b);
            // the other ingredient than the first asked: innName, and n (the solution's name a single list shows)
            boolean firstIsA = a.equals(inns.isEmpty() ? "" : inns.get(0));
            String other = Json.str(firstIsA ? ib : ia, "name");
            JsonObject bean = Json.obj("id", Json.num(c, "id"), "s", Json.num(c, "result"), "innId1", Json.num(c, "inn1"), "innId2", Json.num(c, "inn2"),
                    "innName1", Json.str(ia, "name"), "innName2", Json.str(ib, "name"), "pinyin1", Json.str(ia, "engName"), "pinyin2", Json.str(ib, "engName"),
                    "innId", Json.num(c, firstIsA ? "inn2" : "inn1"), "innName", other, "n", other, "pinyin", "");
            switch (Json.str(c, "kind")) {
                case "solution": solution.add(bean); break;
                case "ysite": ysite.add(bean); break;
                default: admix.add(bean);
            }
        }
        return Json.obj("solution", solution, "ysite", ysite, "admix", admix);
    }

    static List<JsonObject> examCategories(long parent, int levels) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : Data.list("pro", "examCategories")) {
            if (Json.num(c, "parent") != parent) continue;
            List<JsonObject> children = levels > 1 ? examCategories(Json.num(c, "id"), levels - 1) : new ArrayList<>();
            r.add(Json.obj("id", Json.num(c, "id"), "name", Json.str(c, "name"), "orderNo", Json.num(c, "orderNo"), "children", Json.arr(children)));
        }
        return r;
    }

    private static JsonObject examListItem(JsonObject i) {
        return Json.obj("itemId", Json.num(i, "itemId"), "categoryId", Json.num(i, "categoryId"), "title", Json.str(i, "title"),
                "charTag", Json.str(i, "charTag"), "tag", Json.str(i, "tag"));
    }

    private static JsonObject utdResult(List<JsonObject> items, int total, int pageNo) {
        return Json.obj("success", true, "message", "", "errorCode", 0,
                "results", Json.obj("items", Json.arr(items), "pageBean", Json.obj("totalCount", total, "pageSize", 10, "pageNo", pageNo)));
    }

    /** PackageToUpdate list: the data packages published after the given time (ms). */
    static List<JsonObject> packagesAfter(long since) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject p : Data.list("pro", "packages")) {
            if (Json.num(p, "publishTime") > since) r.add(Json.pick(p, "id", "basePkgPath", "extraPkgPath", "start", "end"));
        }
        return r;
    }

    static String latestPackageVersion() {
        String v = "";
        for (JsonObject p : Data.list("pro", "packages")) if (Json.str(p, "end").compareTo(v) > 0) v = Json.str(p, "end");
        return v;
    }

    static String latestPackageDate() {
        return Json.str(Data.object("pro", "baseConstants"), "pkgLastModifyDate");
    }

    /** The messages of a user, newest first, with status 1 when read. */
    static List<JsonObject> messages(State s, String u) {
        State.User st = s.user(u);
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : Data.list("user", "messages")) {
            synchronized (s) {
                // MessageBean's status: 2 unread, 3 read
                m.addProperty("status", st.allMessagesRead || st.readMessages.contains((int) Json.num(m, "id")) ? 3 : 2);
            }
            m.addProperty("userName", u);
            m.addProperty("modifyDate", Json.str(m, "createDate"));
            r.add(m);
        }
        r.sort((a, b) -> Json.str(b, "createDate").compareTo(Json.str(a, "createDate")));
        return r;
    }

    static int unreadMessages(State s, String u) {
        int n = 0;
        for (JsonObject m : messages(s, u)) if (Json.num(m, "status") == 2) n++;
        return n;
    }

    /** Signs today in (once a day) and answers the SignBean: streak, points and the week's days. */
    static JsonObject sign(State s, String u) {
        State.User st = s.user(u);
        SimpleDateFormat fmt = new SimpleDateFormat(AppEndpoints.DATE, Locale.CHINA);
        String today = fmt.format(Calendar.getInstance().getTime());
        boolean already;
        synchronized (s) {
            already = !st.signDays.add(today);
        }
        int streak = 0;
        Calendar c = Calendar.getInstance();
        while (st.signDays.contains(fmt.format(c.getTime()))) {
            streak++;
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        int perDay = (int) Json.num(Data.list("user", "dailyTasks").get(0), "dingDangValue");
        JsonArray days = new JsonArray();
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DAY_OF_MONTH, -3);
        for (int i = 0; i < 7; i++) {
            String day = fmt.format(d.getTime());
            days.add(Json.obj("day", day, "dingDangValue", perDay, "status", st.signDays.contains(day) ? 2 : 0, "type", 1));
            d.add(Calendar.DAY_OF_MONTH, 1);
        }
        JsonObject reward = Data.list("user", "signRewards").get(0);
        return Json.obj("day", streak, "haveSign", already, "dingDangAdd", already ? 0 : perDay,
                "dingDangCount", (double) perDay * st.signDays.size(), "signDayList", days,
                "reward", Json.obj("type", Json.num(reward, "type"), "rewardDay", Json.num(reward, "day"), "amount", Json.num(reward, "amount"),
                        "name", Json.str(reward, "name"), "url", Json.str(reward, "url"), "couponsAmountLimit", 0, "couponsLimit", "",
                        "startDate", "", "endDate", ""),
                "recommendMission", Json.obj("type", 2, "name", Json.str(Data.list("user", "dailyTasks").get(1), "name"),
                        "url", Json.str(Data.list("user", "dailyTasks").get(1), "url")));
    }
    /** The sections of an exam item, by the names the app's detail page reads. */
    static final String[] EXAM_SECTIONS = {"relatedDiseases", "referenceRange", "relatedQuestion", "relatedTest", "factor",
            "sampleType", "introduction", "significance", "testName", "testPrinciple", "testTime", "testAim"};

    /**
     * The database key that the native stand-in (stubs/src/main/c/drugs_encryption.c) gives an app of this
     * version name: "stubdbkey" and the version code as 7 digits, the code made from the name as the app makes it
     * ("8.5.0" gives 8500, "8.5" gives 85000, no dot gives 0).
     */
    static String dbKey(String versionName) {
        int code = 0;
        if (versionName != null && versionName.contains(".")) {
            boolean singleDot = versionName.indexOf('.') == versionName.lastIndexOf('.');
            try {
                code = Integer.parseInt(versionName.replaceAll("[.]", "") + (singleDot ? "00" : "0"));
            } catch (NumberFormatException e) {
                code = 0;
            }
        }
        return String.format(Locale.ROOT, "stubdbkey%07d", code % 10000000);
    }

    /** AES/ECB/PKCS5 of the UTF-8 text under the key's bytes, in Base64: what Encryption.decryptAes reads. */
    static String encryptAes(String text, String key) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "AES"));
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
