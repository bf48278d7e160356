package cn.sylatec.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The news service (ApiUrls.getWebServicesUrl, "/webservices/"; Retrofit interface ArticleService
 * through NewsService): articles by tag, search, topics, an article with its comments, likes
 * (favourites of articles) and the special ads. Answers as the CMS models read them: NewsListResponse
 * and TopicListResponse put their list in message, CmsAdResult likewise.
 */
final class CmsEndpoints {
    private CmsEndpoints() {}

    static final String W = "/webservices/";

    static List<JsonObject> articles() {
        List<JsonObject> a = Data.list("articles", "articles");
        a.sort((x, y) -> Json.str(y, "publicDate").compareTo(Json.str(x, "publicDate")));
        return a;
    }

    static void register(Router r, State s) {
        for (String base : new String[] {W, W + "article/"}) {
            r.get(base + "article/list/tags", q -> {
                List<String> tags = ProEndpoints.ids(q.get("tags", ""));
                List<String> must = ProEndpoints.ids(q.get("mtags", ""));
                boolean special = "1".equals(q.get("specialArticle")) || "true".equals(q.get("specialArticle"));
                // specialArticle: the tags name topics (specialTagId), whose articles are listed in the topic
                List<JsonObject> hits = Json.filter(articles(), a -> (tags.isEmpty() || (special ? inTopic(a, tags) : anyTag(a, tags)))
                        && allTags(a, must));
                return newsList(hits, q, s);
            });
            r.get(base + "article/search", q -> {
                String k = q.get("keyword");
                List<JsonObject> hits = k == null || k.trim().isEmpty() ? new ArrayList<>()
                        : Json.filter(articles(), a -> Json.matches(a, k, "title", "description", "tagName"));
                return newsList(hits, q, s);
            });
        }
        r.get(W + "article", q -> {
            JsonObject a = Json.findBy(articles(), "id", q.get("id"));
            if (a == null) return Json.obj("success", false, "status", 0, "message", "文章不存在");
            return Json.obj("success", true, "status", 1, "message", articleDetail(a, user(q, s), s));
        });
        r.get(W + "article/articleGroup", q -> {
            List<JsonObject> topics = Data.list("articles", "topics");
            String tagId = q.get("tagId");
            // a topic belongs to its own tag and to every tag its articles carry (the channel tag among them)
            if (tagId != null && !tagId.isEmpty()) topics = Json.filter(topics, t -> Json.str(t, "specialTagId").equals(tagId) || topicHasTag(t, tagId));
            Page<JsonObject> p = Page.of(topics, q.getInt("pge", 1), q.getInt("limit", 10), 10);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : p.items) list.add(Json.pick(t, "title", "tagUrl", "bannerPath", "description", "specialTagId"));
            return Json.obj("success", true, "message", Json.obj("total", p.total, "list", Json.arr(list)));
        });
        r.get(W + "special/articleGroupDetail", q -> {
            JsonObject t = Json.findBy(Data.list("articles", "topics"), "specialTagId", q.get("tagId"));
            if (t == null) return Json.obj("success", false, "message", "专题不存在");
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement id : t.getAsJsonArray("articleIds")) {
                JsonObject a = Json.findBy(articles(), "id", id.getAsString());
                if (a != null) list.add(newsItem(a, s));
            }
            JsonObject topic = Json.pick(t, "title", "tagUrl", "bannerPath", "description", "specialTagId");
            JsonObject data = Json.pick(t, "tagUrl", "bannerPath", "description", "specialTagId");
            data.addProperty("articleGroupTitle", Json.str(t, "title"));
            topic.add("data", data);
            topic.add("list", Json.arr(list));
            topic.addProperty("total", list.size());
            return Json.obj("success", true, "message", topic);
        });
        r.get(W + "tag/tagname", q -> {
            // name is a comma-joined list of names (a drug's names and ingredients): each is matched
            List<String> names = new ArrayList<>();
            for (String n : q.get("name", "").split(",")) names.add(n.trim());
            List<JsonObject> tags = Json.filter(Data.list("articles", "tags"), t -> names.contains(Json.str(t, "tagName")));
            List<JsonObject> msg = new ArrayList<>();
            for (JsonObject t : tags) msg.add(Json.obj("tagid", Json.str(t, "tagid"), "tagName", Json.str(t, "tagName")));
            return Json.obj("success", !msg.isEmpty(), "message", Json.arr(msg));
        });
        r.get(W + "app/specialAd/list", q -> {
            String depart = q.get("departId", "");
            String now = AppEndpoints.now(AppEndpoints.TIME);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject ad : Data.list("articles", "cmsAds")) {
                String d = Json.str(ad, "departId");
                if (!d.isEmpty() && !d.equals(depart)) continue;
                if (Json.str(ad, "effectTimeBegin").compareTo(now) > 0 || Json.str(ad, "effectTimeEnd").compareTo(now) < 0) continue;
                ad.remove("departId");
                ad.addProperty("numOfShared", 0);
                ad.addProperty("numOfCollects", 0);
                list.add(ad);
            }
            list.sort((a, b) -> Long.compare(Json.num(a, "sortCode"), Json.num(b, "sortCode")));
            return Json.obj("success", true, "status", 1, "message", Json.obj("list", Json.arr(list)));
        });

        // comments
        r.get(W + "comment/list/mark", q -> {
            String article = articleOf(q.get("identify"));
            String u = user(q, s);
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject c : Data.list("articles", "comments")) if (Json.str(c, "articleId").equals(article)) all.add(c);
            synchronized (s) {
                for (JsonObject c : s.comments) if (Json.str(c, "articleId").equals(article)) all.add(c.deepCopy());
            }
            all.sort((a, b) -> Json.str(b, "created").compareTo(Json.str(a, "created")));
            Page<JsonObject> p = Page.of(all, q.getInt("pge", 1), q.getInt("limit", 20), 20);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : p.items) {
                int id = (int) Json.num(c, "id");
                int votes;
                synchronized (s) {
                    votes = s.commentVotes.getOrDefault(id, 0);
                }
                list.add(Json.obj("id", id, "body", Json.str(c, "body"), "username", Json.str(c, "username"),
                        "head", "/avatars/48/" + Json.str(c, "username") + ".jpg", "created", Json.str(c, "created"),
                        "digg", Json.num(c, "digg") + votes, "mark", Json.str(c, "username").equals(u), "thumbUp", false, "refComment", null));
            }
            return Json.obj("success", true, "status", 1, "message", Json.obj("list", Json.arr(list), "total", p.total));
        });
        r.put(W + "comment/submit", q -> {
            String u = user(q, s);
            if (u == null) return Json.obj("success", false, "status", 0, "message", "请先登录");
            String content = q.get("content", "").trim();
            if (content.isEmpty()) return Json.obj("success", false, "status", 0, "message", "评论内容不能为空");
            String article = articleOf(q.get("identify"));
            if (Json.findBy(articles(), "id", article) == null) return Json.obj("success", false, "status", 0, "message", "文章不存在");
            JsonObject c;
            synchronized (s) {
                c = Json.obj("id", 7100 + s.comments.size(), "articleId", article, "username", u, "body", content,
                        "created", AppEndpoints.now(AppEndpoints.TIME), "digg", 0, "cid", q.get("cid", ""));
                s.comments.add(c);
            }
            return Json.obj("success", true, "status", 1, "message", Json.obj("id", Json.num(c, "id")));
        });
        r.put(W + "comment/dig", q -> vote(s, q, 1));
        r.put(W + "comment/bury", q -> vote(s, q, -1));

        // likes (the user's favourite articles) and shares
        // failures carry status and error as the app's HttpStatus reads them: 7 asks for a sign-in,
        // 10030 says the article already is (or is not) liked, 1 any other refusal
        r.put(W + "like-shareV2/like", q -> {
            String u = user(q, s);
            if (u == null) return refused(7, "请先登录");
            if (Json.findBy(articles(), "id", q.get("id")) == null) return refused(1, "文章不存在");
            boolean added;
            synchronized (s) {
                added = s.user(u).likedArticles.add(q.get("id"));
            }
            return added ? Json.obj("success", true, "status", 1, "error", 0, "message", "") : refused(10030, "已收藏");
        });
        r.delete(W + "like-shareV2/unlike", q -> {
            String u = user(q, s);
            if (u == null) return refused(7, "请先登录");
            boolean removed;
            synchronized (s) {
                removed = s.user(u).likedArticles.remove(q.get("id"));
            }
            return removed ? Json.obj("success", true, "status", 1, "error", 0, "message", "") : refused(10030, "未收藏");
        });
        r.get(W + "like-shareV2/like/list/article", q -> {
            String u = user(q, s);
            List<JsonObject> liked = new ArrayList<>();
            if (u != null) {
                List<String> ids;
                synchronized (s) {
                    ids = new ArrayList<>(s.user(u).likedArticles);
                }
                java.util.Collections.reverse(ids);
                for (String id : ids) {
                    JsonObject a = Json.findBy(articles(), "id", id);
                    if (a != null) liked.add(a);
                }
            }
            return newsList(liked, q, s);
        });
        r.put(W + "like-share/share/article", q -> {
            JsonObject a = Json.findBy(articles(), "id", q.get("id"));
            if (a == null) return Json.obj("success", false, "message", "文章不存在");
            int n;
            synchronized (s) {
                n = s.shares.merge((int) Json.num(a, "id"), 1, Integer::sum);
            }
            return Json.obj("success", true, "message", "", "numOfShared", Json.num(a, "numOfShared") + n);
        });
    }

    /** The signed-in user, else the username the legacy CMS calls name (they carry no token). */
    private static String user(Req q, State s) {
        String u = s.username(q);
        if (u == null && s.account(q.get("username")) != null) u = q.get("username");
        return u;
    }

    private static JsonObject vote(State s, Req q, int delta) {
        int id = q.getInt("id", 0);
        boolean known = false;
        for (JsonObject c : Data.list("articles", "comments")) if (Json.num(c, "id") == id) known = true;
        synchronized (s) {
            for (JsonObject c : s.comments) if (Json.num(c, "id") == id) known = true;
            if (!known) return Json.obj("success", false, "message", "评论不存在");
            s.commentVotes.merge(id, delta, Integer::sum);
        }
        return Json.obj("success", true, "message", "");
    }

    private static boolean anyTag(JsonObject a, List<String> tags) {
        for (JsonElement t : a.getAsJsonArray("tags")) if (tags.contains(t.getAsString())) return true;
        return false;
    }

    private static JsonObject refused(int code, String message) {
        return Json.obj("success", false, "status", code, "error", code, "message", message);
    }

    /** The article a comment thread belongs to: the app names threads "dxy_article_<id>". */
    private static String articleOf(String identify) {
        return identify == null ? "" : identify.substring(identify.lastIndexOf('_') + 1);
    }

    private static boolean inTopic(JsonObject a, List<String> topicIds) {
        for (JsonObject t : Data.list("articles", "topics")) {
            if (topicIds.contains(Json.str(t, "specialTagId")) && AppEndpoints.contains(t.getAsJsonArray("articleIds"), Json.str(a, "id"))) return true;
        }
        return false;
    }

    private static boolean topicHasTag(JsonObject t, String tag) {
        for (JsonElement id : t.getAsJsonArray("articleIds")) {
            JsonObject a = Json.findBy(articles(), "id", id.getAsString());
            if (a != null && AppEndpoints.contains(a.getAsJsonArray("tags"), tag)) return true;
        }
        return false;
    }

    private static boolean allTags(JsonObject a, List<String> tags) {
        for (String t : tags) if (!AppEndpoints.contains(a.getAsJsonArray("tags"), t)) return false;
        return true;
    }

    private static JsonObject newsList(List<JsonObject> hits, Req q, State s) {
        Page<JsonObject> p = Page.of(hits, q.getInt("pge", 1), q.getInt("limit", 10), 10);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : p.items) list.add(newsItem(a, s));
        return Json.obj("success", true, "message", Json.obj("total", p.total, "list", Json.arr(list)));
    }

    static JsonObject newsItem(JsonObject a, State s) {
        int id = (int) Json.num(a, "id");
        int shared;
        int comments = 0;
        synchronized (s) {
            shared = s.shares.getOrDefault(id, 0);
            for (JsonObject c : s.comments) if (Json.num(c, "articleId") == id) comments++;
        }
        for (JsonObject c : Data.list("articles", "comments")) if (Json.num(c, "articleId") == id) comments++;
        // only a topic's entry carries stag (the topic it opens); an article has none
        JsonObject topic = Json.findBy(Data.list("articles", "topics"), "specialTagId", Json.str(a, "specialTagId"));
        return Json.obj("id", id, "title", Json.str(a, "title"), "shortTitle", Json.str(a, "shortTitle"), "description", Json.str(a, "description"),
                "imgpath", Json.str(a, "imgpath"), "appImg", Json.str(a, "imgpath"), "appTitlePic", false,
                "publicDate", Json.str(a, "publicDate"), "articleDate", Json.str(a, "publicDate").substring(0, 10),
                "expTag", Json.bool(a, "expTag"), "qaTag", Json.bool(a, "qaTag"), "QATag", Json.bool(a, "qaTag"), "labelType", 0,
                "url", Json.str(a, "url"), "jumpUrl", "", "type", 0,
                "numOfShared", Json.num(a, "numOfShared") + shared, "shares", Json.num(a, "numOfShared") + shared,
                "numOfCollects", Json.num(a, "numOfCollects"), "collects", Json.num(a, "numOfCollects"),
                "numOfLiked", Json.num(a, "numOfLiked"), "comrowcount", comments,
                "stag", topic == null ? null : Json.obj("tagid", Json.str(topic, "specialTagId"), "tagName", Json.str(topic, "title"),
                        "url", Json.str(topic, "tagUrl"), "desc", Json.str(topic, "description")),
                "advertisementBean", null);
    }

    static JsonObject articleDetail(JsonObject a, String username, State s) {
        JsonObject o = newsItem(a, s);
        o.addProperty("body", Json.str(a, "body"));
        o.addProperty("titleImg", Json.str(a, "imgpath"));
        o.addProperty("ppt", false);
        boolean liked;
        synchronized (s) {
            liked = username != null && s.user(username).likedArticles.contains(Json.str(a, "id"));
        }
        o.addProperty("liked", liked);
        o.addProperty("collected", liked);
        return o;
    }

    /** WarningNewsItem of an article (drug warnings). */
    static JsonObject warningItem(JsonObject a) {
        return Json.obj("id", Json.num(a, "id"), "title", Json.str(a, "title"), "description", Json.str(a, "description"),
                "time", Json.str(a, "publicDate"), "thumb", Json.str(a, "imgpath"), "expTag", Json.bool(a, "expTag"), "qaTag", Json.bool(a, "qaTag"),
                "numOfCollects", Json.num(a, "numOfCollects"), "numOfShared", Json.num(a, "numOfShared"));
    }

    static List<String> list(String... s) {
        return Arrays.asList(s);
    }
}
