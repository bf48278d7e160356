package cn.sylatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * The "new drugs" host (ApiUrls.getNewDrugsUrl; Retrofit interface AppService, through DrugService and
 * DrugSearchApi). Every answer is the envelope {"code","message","data"} ({@link Json#nd}); calls that
 * need a user answer code "unauthorized" without a live session, which MainActivity reads as "log in
 * again". POST bodies arrive as JSON (SignInterceptor turns forms into JSON), or as forms.
 */
final class AppEndpoints {
    private AppEndpoints() {}

    static final String DATE = "yyyy-MM-dd";
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    interface UserHandler {
        Object handle(Req req, String username) throws Exception;
    }

    /** Runs h with the signed-in user, or answers "unauthorized". */
    static Router.Handler signedIn(State s, UserHandler h) {
        return q -> {
            String u = s.username(q);
            if (u == null) return Json.ndError("unauthorized", "账号验证失败，请尝试重新登录");
            return h.handle(q, u);
        };
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    static void register(Router r, State s) {
        // ---------- drug search (Search) ----------
        r.get("/app/drug/search/item/main", q -> Json.nd(Json.arr(Search.suggestions(q.get("keyword")))));
        r.get("/app/drug/search/item/{type}", q -> {
            List<JsonObject> all = Search.items(q.getInt("type", 1), q.get("keyword"), q.get("origid"));
            return Json.nd(Json.dataList(Page.of(all, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        });
        r.get("/app/drug/search/item/innDosage2Drug/{innId}/{dosageForm}", q -> {
            List<JsonObject> items = Search.innDosageDrugs(q.path("innId"), q.path("dosageForm"));
            return Json.nd(Json.dataList(Page.of(items, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        });
        r.post("/app/search/drug/info", Search::drugInfo);

        // ---------- drug detail ----------
        r.post("/app/drug/details", q -> {
            JsonObject d = Json.findBy(Data.list("drugs", "drugs"), "drugId", q.get("id", "drugId"));
            if (q.get("hasMedicare") != null) {
                if (d == null) return Json.ndError("not_found", "药品不存在");
                return Json.nd(drugSimple(d, q.getInt("hasMedicare", 0) == 1));
            }
            if (d == null) return Json.nd(Json.dataList(Page.of(new ArrayList<JsonObject>(), 1, 0, 1)));
            String category = q.get("category");
            if ("2".equals(category)) return DrugPageEndpoints.encryptedLabel(d, q);
            List<JsonObject> fields = new ArrayList<>();
            for (JsonElement f : d.getAsJsonArray("fields")) {
                JsonObject fo = f.getAsJsonObject();
                if (category == null || category.isEmpty() || category.equals(Json.str(fo, "engName")) || category.equals(Json.str(fo, "id"))
                        || !hasField(d, category)) fields.add(fo);
            }
            return Json.nd(Json.dataList(Page.of(fields, 1, fields.size(), 1)));
        });
        r.get("/app/drug/drugtag/info", q -> {
            JsonObject d = Json.findBy(Data.list("drugs", "drugs"), "drugId", q.get("drugId"));
            return Json.nd(d == null ? new JsonArray() : d.getAsJsonArray("tags"));
        });
        r.get("/app/si/detail/{id}", q -> {
            JsonObject si = Json.findBy(Data.list("user", "siDetails"), "id", q.path("id"));
            return si == null ? Json.ndError("not_found", "内容不存在") : Json.nd(si);
        });
        r.post("/app/info/batchInfo", q -> {
            List<JsonObject> items = new ArrayList<>();
            String ids = q.get("infoIds", "");
            for (String id : ids.split(",")) {
                JsonObject a = Json.findBy(CmsEndpoints.articles(), "id", id.trim());
                if (a != null) items.add(CmsEndpoints.warningItem(a));
            }
            return Json.nd(Json.arr(items));
        });
        r.post("/app/drugErrorCorrection/new", signedIn(s, (q, u) -> {
            String content = q.get("content", "");
            if (content.trim().isEmpty()) return Json.nd(Json.obj("status", 0, "success", false, "error", 1));
            synchronized (s) {
                s.user(u).feedback.add(Json.obj("kind", "correction", "drugId", q.get("drugId"), "fieldName", q.get("fieldName"), "content", content));
            }
            return Json.nd(Json.obj("status", 1, "success", true, "error", 0));
        }));
        // corrections sent by the hybrid correction page (getServerData)
        Router.Handler errorField = signedIn(s, (q, u) -> {
            String content = q.get("content", "");
            if (content.trim().isEmpty()) return Json.ndError("bad_request", "请填写纠错内容");
            synchronized (s) {
                s.user(u).feedback.add(Json.obj("kind", "correction", "drugId", q.get("drugId", "id"), "fieldName", q.get("fieldName"), "content", content));
            }
            return Json.nd(Json.obj("received", true));
        });
        r.post("/app/drugErrorCorrection/errorfield/add", errorField);
        r.post("/app/drug/drugErrorCorrection/errorfield/add", errorField);
        r.get("/app/si/pdf/{id}", q -> {
            JsonObject si = Json.findBy(Data.list("user", "siDetails"), "id", q.path("id"));
            if (si == null) return Resp.json(404, Json.ndError("not_found", "内容不存在"));
            return new Resp(200, "application/pdf", LibEndpoints.pdf("SI " + Json.str(si, "id")));
        });
        r.post("/app/feedback/drug", q -> {
            String name = q.get("name", "");
            if (name.trim().isEmpty()) return Json.ndError("bad_request", "请填写药品名称");
            String u = s.username(q);
            if (u != null) synchronized (s) {
                s.user(u).feedback.add(Json.obj("kind", "missing-drug", "name", name));
            }
            return Json.nd(Json.obj("name", name, "received", true));
        });
        r.post("/app/share/track", q -> Json.nd(Json.obj("type", q.getInt("type", 0), "infoId", q.getInt("infoId", 0), "platCode", q.getInt("platCode", 0))));
        r.post("/app/drug/clinical/pathway/download", signedIn(s, (q, u) -> {
            JsonObject p = Json.findBy(Data.list("articles", "pathways"), "id", q.get("pathwayId"));
            if (p == null) return Json.ndError("not_found", "路径不存在");
            if (!s.isPro(u)) return Json.ndError("not_pro", "开通 Pro 后可下载临床路径");
            // category: the wanted parts as bits, 1 the standard process, 2 the form (the app asks 3, both)
            int wanted = q.getInt("category", 3);
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : p.getAsJsonArray("items")) {
                JsonObject part = e.getAsJsonObject();
                if ((wanted & Json.num(part, "category")) == 0) continue;
                items.add(Json.obj("category", Json.num(part, "category"), "title", Json.str(part, "title"), "body", Json.str(part, "body"), "data", Json.str(p, "updateDate")));
            }
            return Json.nd(Json.arr(items));
        }));

        // ---------- anti-infectives ----------
        r.get("/app/search/im/completedGroup", q -> {
            String k = q.get("keyword");
            List<JsonObject> ordinary = new ArrayList<>();
            List<JsonObject> pathogen = new ArrayList<>();
            for (JsonObject i : Data.list("infection", "infections")) {
                if (Json.matches(i, k, "disease", "anatomyDisplay")) ordinary.add(Json.obj("name", Json.str(i, "anatomyDisplay"), "id", Json.num(i, "id"), "type", "disease"));
            }
            for (JsonObject inn : Data.list("drugs", "inns")) {
                if (Json.bool(inn, "anti") && Json.matches(inn, k, "name", "engName")) ordinary.add(Json.obj("name", Json.str(inn, "name"), "id", Json.num(inn, "innId"), "type", "inn"));
            }
            for (JsonObject p : Data.list("infection", "pathogens")) {
                if (Json.matches(p, k, "pathogenName")) pathogen.add(Json.obj("name", Json.str(p, "pathogenName"), "id", Json.num(p, "id"), "type", "pathogen"));
            }
            return Json.nd(Json.obj("ordinary", Json.arr(ordinary), "pathogen", Json.arr(pathogen)));
        });
        r.get("/app/search/im/inn2disease/{innId}", q -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject i : Data.list("infection", "infections")) {
                if (contains(i.getAsJsonArray("innIds"), q.path("innId"))) items.add(Json.obj("name", Json.str(i, "anatomyDisplay"), "id", Json.num(i, "id"), "type", "disease"));
            }
            return Json.nd(Json.dataList(Page.of(items, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        });
        r.get("/app/search/im/select/pathogen/{id}", q -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject p : Data.list("infection", "pathogens")) {
                if (Json.str(p, "id").equals(q.path("id")) || Json.str(p, "diseaseId").equals(q.path("id"))) {
                    items.add(Json.obj("id", Json.num(p, "id"), "showName", Json.str(p, "showName")));
                }
            }
            return Json.nd(Json.dataList(Page.of(items, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        });
        r.get("/app/search/im/select/{type}/{id}", q -> {
            String type = q.path("type");
            String id = q.path("id");
            String inn = q.get("innId");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject i : Data.list("infection", "infections")) {
                boolean hit = "inn".equals(type) ? contains(i.getAsJsonArray("innIds"), id)
                        : "pathogen".equals(type) ? contains(i.getAsJsonArray("pathogenIds"), id)
                        : Json.str(i, "id").equals(id) || Json.str(i, "disease").equals(id);
                if (hit && (inn == null || inn.isEmpty() || contains(i.getAsJsonArray("innIds"), inn))) {
                    items.add(Json.obj("id", Json.num(i, "id"), "disease", Json.str(i, "disease"),
                            "anatomyDisplay", Json.str(i, "anatomyDisplay"), "anatomySpecificSituation", Json.str(i, "anatomySpecificSituation")));
                }
            }
            return Json.nd(Json.dataList(Page.of(items, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        });
        r.get("/app/search/im/detail/pathogens/{id}", q -> {
            JsonObject p = Json.findBy(Data.list("infection", "pathogens"), "id", q.path("id"));
            if (p == null) return Json.ndError("not_found", "病原体不存在");
            p.addProperty("pathogenId", Json.num(p, "id"));
            p.addProperty("pathogenOriginId", Json.str(p, "id"));
            return Json.nd(p);
        });
        r.get("/app/search/im/detail/{id}", q -> {
            JsonObject i = Json.findBy(Data.list("infection", "infections"), "id", q.path("id"));
            if (i == null) return Json.ndError("not_found", "内容不存在");
            i.remove("innIds");
            i.remove("pathogenIds");
            return Json.nd(i);
        });

        // ---------- user ----------
        r.post("/app/user/init", signedIn(s, (q, u) -> {
            State.User st = s.user(u);
            boolean pro = s.isPro(u);
            int unread = ProEndpoints.unreadMessages(s, u);
            long since = Long.parseLong(q.get("since", "0").replaceAll("[^0-9]", "0"));
            int newPackages = ProEndpoints.packagesAfter(since).size();
            return Json.nd(Json.obj("isProActive", pro, "active", pro, "expireDate", pro ? st.proExpire : "",
                    "expire_date", pro ? st.proExpire : "", "active_code", "", "code_type", 0, "proActiveMessage", "",
                    "new_message", unread > 0, "data_update", newPackages > 0, "data_num", newPackages,
                    "version", ProEndpoints.latestPackageVersion()));
        }));
        r.get("/app/user/pro/stat", signedIn(s, (q, u) -> Json.nd(activePro(s, u))));
        r.post("/app/user/pro/withhold", signedIn(s, (q, u) -> {
            String op = q.get("operate", "");
            State.User st = s.user(u);
            if ("close".equals(op)) {
                st.withhold = "close";
                return Json.nd(Json.obj("withhold", false));
            }
            // opening auto-renew needs a paid subscription, which no account here has
            if (!s.isPro(u)) return Json.ndError("not_subscribed", "当前没有可管理的自动续费");
            st.withhold = op;
            return Json.nd(Json.obj("withhold", "open".equals(op)));
        }));
        r.get("/app/user/pay/proOrderTypeList", q -> Json.nd(Json.arr(Data.list("user", "proOrderTypes"))));
        r.get("/app/user/pay/unifiedOrder", signedIn(s, (q, u) -> {
            JsonObject type = orderType(q.get("orderType"));
            if (type == null) return Json.ndError("bad_order_type", "订单类型不存在");
            String channel = q.get("channel", "wechat");
            String tradeNo = "T" + System.currentTimeMillis() + State.randomHex(2);
            JsonObject order = Json.obj("outTradeNo", tradeNo, "orderType", Json.num(type, "orderType"), "price", Json.num(type, "price"),
                    "channel", channel, "recordKey", q.get("recordKey", ""), "status", "unpaid", "createDate", now(TIME));
            synchronized (s) {
                s.user(u).orders.add(order);
            }
            String nonce = State.randomHex(8);
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            // The returned sign is random hex rather than a signature computed over the other
            // payment fields, as WeChat Pay's real app-payment parameters carry, and partnerId and
            // appId are fixed values rather than a merchant's own.
            return Json.nd(Json.obj("success", true, "outTradeNo", tradeNo, "prepayId", "wx" + State.randomHex(10),
                    "partnerId", "1900000109", "nonceStr", nonce, "timeStamp", ts, "packageValue", "Sign=WXPay",
                    "sign", State.randomHex(16), "appId", "wx-stand-in",
                    "alipayAppOrderString", channel.toLowerCase().startsWith("alipay") ? alipayOrder(tradeNo, Json.num(type, "price")) : "",
                    "paramStr", "out_trade_no=" + tradeNo));
        }));
        r.get("/app/user/adpos/detail", q -> {
            // the activity ad's bounds are in the app's format (MainActivity.loadActivityAd)
            String now = now("yyyy/MM/dd HH:mm:ss");
            for (JsonObject ad : Data.list("user", "adverts")) {
                if (Json.str(ad, "effectTimeBegin").compareTo(now) <= 0 && Json.str(ad, "effectTimeEnd").compareTo(now) >= 0) return Json.nd(ad);
            }
            return Json.nd(null);
        });
        r.get("/app/user/invitation/inviteeInit", signedIn(s, (q, u) -> {
            JsonObject a = s.account(u);
            int days = (int) Json.num(Data.file("user"), "invitationProDays");
            return Json.nd(Json.obj("username", u, "proDuration", s.isPro(u) ? days : 0,
                    "proStartTime", "", "proEndTime", "", "regTime", Json.num(a, "regTime")));
        }));
        r.get("/app/user/mission/daily/list", signedIn(s, (q, u) -> Json.nd(Json.arr(tasks(s, u, "dailyTasks")))));
        r.get("/app/user/mission/new/list", signedIn(s, (q, u) -> Json.nd(Json.arr(tasks(s, u, "newTasks")))));
        r.post("/app/user/mission/sign/new", signedIn(s, (q, u) -> Json.nd(ProEndpoints.sign(s, u))));
        r.post("/app/user/message/mark", signedIn(s, (q, u) -> {
            synchronized (s) {
                s.user(u).allMessagesRead = true;
            }
            return Json.nd(Json.obj("unread", 0));
        }));
        r.post("/app/user/message/history", signedIn(s, (q, u) -> {
            List<JsonObject> msgs = ProEndpoints.messages(s, u);
            Page<JsonObject> page = Page.of(msgs, q.getInt("page", 1), q.getInt("limit", 20), 20);
            return Json.nd(Json.dataList(page));
        }));
        r.get("/app/user/collector/{type}", signedIn(s, (q, u) -> Json.nd(Json.arr(favourites(s, u, q.path("type"))))));
        r.post("/app/user/collector/integrated/{type}", signedIn(s, (q, u) -> {
            String type = q.path("type");
            synchronized (s) {
                LinkedHashSet<String> set = s.user(u).favourites.computeIfAbsent(type, k -> new LinkedHashSet<>());
                for (String id : q.get("add", "").split(",")) if (!id.trim().isEmpty()) set.add(id.trim());
                for (String id : q.get("delete", "").split(",")) set.remove(id.trim());
            }
            return Json.nd(Json.obj("type", type, "count", s.user(u).favourites.get(type).size()));
        }));

        // ---------- instruction-upload tasks ----------
        r.get("/app/drug/claiminstruction/claim/resource", q -> Json.nd(Data.object("user", "claimReward")));
        r.get("/app/drug/claiminstruction/claim/audit/flag", signedIn(s, (q, u) ->
                Json.nd(Json.obj("passFlag", false, "failFlag", false, "failWithOutReadFlag", false))));
        r.get("/app/drug/claiminstruction/claimlist", signedIn(s, (q, u) -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject t : Data.list("drugs", "tasks")) {
                // the search box offers 商品名/通用名/批准文号
                if (!Json.matches(t, q.get("name"), "commonName", "cnName", "companyName", "approveCode")) continue;
                items.add(task(t, s.user(u).claimed.contains((int) Json.num(t, "id"))));
            }
            return Json.nd(Json.dataList(Page.of(items, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        }));
        r.get("/app/drug/claiminstruction/myclaimlist/{status}", signedIn(s, (q, u) -> {
            int status = q.getInt("status", 0);
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject t : Data.list("drugs", "tasks")) {
                // status 0: claimed, waiting for the photos; 1: photos sent, waiting for the audit (nobody audits here)
                int id = (int) Json.num(t, "id");
                boolean sent = s.user(u).submitted.contains(id);
                if (s.user(u).claimed.contains(id) && (status == 0 && !sent || status == 1 && sent)) {
                    JsonObject item = task(t, true);
                    item.addProperty("status", sent ? 1 : 0);
                    items.add(item);
                }
            }
            return Json.nd(Json.dataList(Page.of(items, q.getInt("pageNum", 1), q.getInt("pageSize", 20), 20)));
        }));
        // the upload page submits the photographed instruction of a claimed task (getServerData)
        r.post("/app/drug/claiminstruction/claim", signedIn(s, (q, u) -> {
            int id = q.getInt("claimId", q.getInt("id", 0));
            if (!s.user(u).claimed.contains(id)) return Json.ndError("not_claimed", "请先认领任务");
            if (q.get("picPath", "pics", "images") == null) return Json.ndError("bad_request", "请上传说明书图片");
            synchronized (s) {
                s.user(u).submitted.add(id);
            }
            return Json.nd(Json.obj("id", id, "status", 1));
        }));
        r.put("/app/drug/claiminstruction/claim/read/{id}", signedIn(s, (q, u) -> Json.nd(Json.obj("id", q.getInt("id", 0)))));
        r.put("/app/drug/claiminstruction/claim/{id}", signedIn(s, (q, u) -> {
            int id = q.getInt("id", 0);
            if (Json.findBy(Data.list("drugs", "tasks"), "id", String.valueOf(id)) == null) return Json.ndError("not_found", "任务不存在");
            boolean claim = !"false".equals(q.get("claim", "true"));
            synchronized (s) {
                if (claim) s.user(u).claimed.add(id);
                else s.user(u).claimed.remove(id);
            }
            return Json.nd(Json.obj("id", id, "claimed", claim));
        }));
    }

    // ---------- helpers ----------

    static boolean contains(JsonArray a, String v) {
        if (a == null || v == null) return false;
        for (JsonElement e : a) if (e.getAsString().equals(v)) return true;
        return false;
    }

    private static boolean hasField(JsonObject d, String category) {
        for (JsonElement f : d.getAsJsonArray("fields")) {
            JsonObject fo = f.getAsJsonObject();
            if (category.equals(Json.str(fo, "engName")) || category.equals(Json.str(fo, "id"))) return true;
        }
        return false;
    }

    static JsonObject inn(String innId) {
        return Json.findBy(Data.list("drugs", "inns"), "innId", innId);
    }

    /** DrugSimpleBeanNet of a drug. */
    static JsonObject drugSimple(JsonObject d, boolean medicare) {
        JsonObject inn = inn(Json.str(d, "innId"));
        List<JsonObject> detail = new ArrayList<>();
        for (JsonElement f : d.getAsJsonArray("fields")) detail.add(Json.pick(f.getAsJsonObject(), "cnName", "engName", "value"));
        List<JsonObject> interactions = new ArrayList<>();
        for (JsonObject i : Data.list("drugs", "interactions")) {
            String innId = Json.str(d, "innId");
            if (innId.isEmpty() || !(innId.equals(Json.str(i, "inn1")) || innId.equals(Json.str(i, "inn2")))) continue;
            JsonObject a = inn(Json.str(i, "inn1"));
            JsonObject b = inn(Json.str(i, "inn2"));
            interactions.add(Json.obj("actionId", Json.num(i, "id"), "vsCnName1", Json.str(a, "name"), "vsName1", Json.str(a, "engName"),
                    "vsCnName2", Json.str(b, "name"), "vsName2", Json.str(b, "engName")));
        }
        JsonObject m = medicare ? Json.findBy(Data.list("drugs", "medicare"), "innId", Json.str(d, "innId")) : null;
        List<JsonObject> warnings = new ArrayList<>();
        if (!Json.str(d, "warning").isEmpty()) {
            warnings.add(Json.obj("name", Json.str(d, "commonName"), "warning", Json.str(d, "warning"), "warningInfoId", Json.str(d, "warningInfoId")));
        }
        return Json.obj("drugId", Json.num(d, "drugId"), "cnName", Json.str(d, "cnName"), "engName", Json.str(d, "engName"),
                "commonName", Json.str(d, "commonName"), "showName", Json.str(d, "cnName") + " " + Json.str(d, "standardForm"),
                "warning", Json.str(d, "warning"), "warningInfoId", Json.str(d, "warningInfoId"), "yb", Json.num(d, "yb"),
                "userMedicare", m == null ? null : Json.obj("province", Json.str(m, "province"), "commonName", Json.str(m, "commonName"),
                        "dosageForms", Json.str(m, "dosageForms"), "type", Json.num(m, "type"), "payment", Json.str(m, "payment"), "scope", Json.str(m, "scope")),
                "cateId1", Json.str(d, "cateId1"), "cateId2", Json.str(d, "cateId2"), "cateId3", Json.str(d, "cateId3"),
                "innComponentId", Json.str(d, "innId"), "innComponentName", inn == null ? "" : Json.str(inn, "name"),
                "innFDA", inn == null ? "" : Json.str(inn, "fda"), "innLRC", inn == null ? "" : Json.str(inn, "lrc"),
                "vsName", Json.str(d, "engName"), "price", Json.num(d, "price"), "priceId", Json.num(d, "drugId"),
                "guideIds", GuideEndpoints.guideIdsForInn(Json.str(d, "innId")), "guideMessage", "",
                "detail", Json.arr(detail), "drugToInteraction", Json.arr(interactions), "componentWarning", Json.arr(warnings),
                "userProvince", "", "isZcyzsy", 0, "routeId", "");
    }

    /** ActivePro: Pro only if a test made the account Pro. */
    static JsonObject activePro(State s, String u) {
        boolean pro = s.isPro(u);
        State.User st = s.user(u);
        // the monthly option (the last one) holds the plain auto-renew price
        List<JsonObject> options = Data.list("user", "proOrderTypes");
        JsonObject sub = options.get(options.size() - 1).getAsJsonObject("subscribe");
        // ActivePro dates are "yyyy-MM-dd HH:mm:ss" (the app parses them so); a test may give only the day
        String expire = !pro ? "" : st.proExpire.length() == 10 ? st.proExpire + " 00:00:00" : st.proExpire;
        return Json.obj("success", true, "isActive", pro, "expireDate", expire,
                "pkgLastModifyDate", ProEndpoints.latestPackageDate(), "proPrice", Json.num(Data.file("user"), "proPrice"),
                "userProInfoVO", Json.obj("subscribe", pro && !"close".equals(st.withhold), "subscribeExpiresDate", expire,
                        "expiredTime", expire, "originPrice", Json.num(sub, "price"), "nowPrice", Json.num(sub, "price"),
                        "nowPayDesc", Json.str(sub, "payDesc"), "subscribeType", "", "productId", Json.str(sub, "productId"),
                        "orderType", Json.num(sub, "orderType"), "androidWithhold", false));
    }

    /** A signed app-pay order string as the Alipay SDK takes it (app_id, method, biz_content, sign). */
    static String alipayOrder(String tradeNo, long priceFen) {
        String biz = Json.obj("out_trade_no", tradeNo, "total_amount", String.valueOf(priceFen / 100.0), "subject", "Pro").toString();
        try {
            // The sign is random hex rather than the RSA signature over the other parameters that
            // real Alipay app-pay order strings carry.
            return "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                    + java.net.URLEncoder.encode(biz, "UTF-8") + "&sign=" + State.randomHex(16);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject orderType(String orderType) {
        for (JsonObject types : Data.list("user", "proOrderTypes")) {
            for (String k : types.keySet()) {
                JsonObject t = types.getAsJsonObject(k);
                if (Json.str(t, "orderType").equals(orderType)) return t;
            }
        }
        return null;
    }

    private static List<JsonObject> tasks(State s, String u, String key) {
        List<JsonObject> r = new ArrayList<>();
        String today = now(DATE);
        State.User st = s.user(u);
        JsonObject a = s.account(u);
        for (JsonObject t : Data.list("user", key)) {
            // daily: 1 signed in today; newbie (the types TaskCenterActivity handles): 5 certified, 6 profile, 7 WeChat
            int type = (int) Json.num(t, "type");
            boolean done = type == 1 ? st.signDays.contains(today)
                    : type == 6 ? !Json.str(a, "nickname").isEmpty() && !Json.str(a, "phone").isEmpty()
                    : type == 7 ? st.wechatOpenId != null
                    : type == 5 && (Json.bool(a, "doctor") || Json.bool(a, "expert"));
            // TaskBean's status: 1 not finished, 2 finished
            t.addProperty("status", done ? 2 : 1);
            t.addProperty("taskProcess", done ? 100 : 0);
            r.add(t);
        }
        return r;
    }

    private static JsonObject task(JsonObject t, boolean claimed) {
        JsonObject r = Json.copy(t);
        r.addProperty("status", 0);
        r.addProperty("claimedId", claimed ? Json.num(t, "id") : 0);
        r.addProperty("readFlag", true);
        r.addProperty("claimed", claimed);
        return r;
    }

    /** FavoriteItem list of a type: body is the id; title from the data when the id is known. */
    static List<JsonObject> favourites(State s, String u, String type) {
        List<String> ids;
        synchronized (s) {
            ids = new ArrayList<>(s.user(u).favourites.getOrDefault(type, new LinkedHashSet<>()));
        }
        List<JsonObject> r = new ArrayList<>();
        for (String id : ids) {
            String title = id;
            JsonObject d = "1".equals(type) ? Json.findBy(Data.list("drugs", "drugs"), "drugId", id)
                    : "2".equals(type) ? Json.findBy(Data.list("articles", "guides"), "id", id)
                    : "3".equals(type) ? Json.findBy(Data.list("articles", "articles"), "id", id)
                    : "5".equals(type) ? Json.findBy(Data.list("articles", "pathways"), "id", id)
                    : "9".equals(type) ? Json.findBy(Data.list("infection", "infections"), "id", id)
                    : "10".equals(type) ? Json.findBy(Data.list("infection", "pathogens"), "id", id) : null;
            if (d != null) title = Json.str(d, d.has("cnName") ? "cnName" : d.has("anatomyDisplay") ? "anatomyDisplay"
                    : d.has("showName") ? "showName" : "title");
            r.add(Json.obj("title", title, "body", id, "createDate", now(TIME), "type", Integer.parseInt(type.replaceAll("\\D", "0")),
                    "cateList", new JsonArray(), "realCate", null, "cached", false,
                    "publishUnit", d == null ? "" : Json.str(d, "publishUnit"), "publishTime", d == null ? "" : Json.str(d, "publishDate"),
                    "year", "", "magazine", ""));
        }
        return r;
    }
}
