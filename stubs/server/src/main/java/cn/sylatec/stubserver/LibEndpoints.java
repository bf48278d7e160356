/*
 * Registers handlers on a Router that answer the app's library calls (update check, feedback, ads,
 * analytics, push, image upload and download, invitation codes, hybrid resources, web pages) from
 * the sample data of Data and the shared State. Feedback detail stores how many support replies it
 * has shown, and check-new-reply compares that with a fresh count of the scripted replies merged
 * into the conversation. Uploads are kept in memory under ids numbered from 100000 by the count
 * already stored. /download/{name} serves a stored upload, else a generated PNG for .png or .jpg
 * names, else a zipped version file for an update package, else a 404.
 */
package cn.sylatec.stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The library parts' servers and the smaller hosts: app update (update host), feedback (api host
 * /api/user/), ads (ad host), analytics upload (_da_app), push status, image upload and download (api
 * host, community host), the user profile by name (community host /snsapi/), the careers task state, the
 * service terms and the user part's web pages (instruction upload, invitation).
 */
final class LibEndpoints {
    private LibEndpoints() {}

    static void register(Router r, State s) {
        // ---------- app update: DXYUpdateBean ----------
        Router.Handler update = q -> {
            JsonObject latest = Data.list("lib", "appVersions").get(0);
            String current = q.get("vs", "version", "versionName");
            boolean newer = current != null && compareVersions(Json.str(latest, "version"), current) > 0;
            String code = q.get("vc");
            if (code != null && code.matches("\\d+")) {
                // the update library sends the version code as vc (vs is the OS release)
                newer = Json.num(latest, "versionCode") > Long.parseLong(code);
            }
            String channel = q.get("channel", "vc");
            return Json.obj("have_update", newer, "version", newer ? Json.str(latest, "version") : current,
                    "message", newer ? Json.str(latest, "message") : "已是最新版本",
                    "channel_url", newer && channel != null ? Json.str(latest, "channel_url").replace("{channel}", channel) : "",
                    "default_url", newer ? Json.str(latest, "default_url") : "");
        };
        r.any("/api/update/check", update);
        r.any("/api/check", update);
        r.any("/api/checkUpdate", update);

        // ---------- feedback (FeedbackApi): keyed by the user, else by the device ----------
        r.get("/api/user/feedback/detail", q -> {
            String key = feedbackKey(s, q);
            List<JsonObject> msgs = conversation(s, key);
            synchronized (s) {
                s.feedbackSeen.put(key, replies(msgs));
            }
            return Json.obj("success", true, "message", "", "sessionId", sessionNumber(key), "data", Json.arr(msgs));
        });
        r.get("/api/user/feedback/check-new-reply", q -> {
            String key = feedbackKey(s, q);
            int seen;
            synchronized (s) {
                seen = s.feedbackSeen.getOrDefault(key, 0);
            }
            return Json.obj("success", true, "message", "", "hasNewReply", replies(conversation(s, key)) > seen);
        });
        r.post("/api/user/feedback", q -> {
            String key = feedbackKey(s, q);
            String content = q.get("content", "text", "message");
            boolean hasFile = !q.files.isEmpty();
            if ((content == null || content.trim().isEmpty()) && !hasFile) {
                return Json.obj("success", false, "message", "反馈内容不能为空");
            }
            JsonObject msg = Json.obj("content", hasFile && (content == null || content.isEmpty()) ? "[图片]" : content,
                    "infoType", hasFile ? 2 : 1, "time", AppEndpoints.now(AppEndpoints.TIME), "reply", false, "from", 1);
            synchronized (s) {
                s.feedback.computeIfAbsent(key, k -> new ArrayList<>()).add(msg);
            }
            JsonObject out = Json.copy(msg);
            out.addProperty("success", true);
            out.addProperty("message", "");
            out.addProperty("sessionId", sessionNumber(key));
            return out;
        });

        // ---------- ads (AdApi) ----------
        // AdvertisementListMessage: data maps each slot id to its ads running now
        Router.Handler adList = q -> {
            String now = AppEndpoints.now(AppEndpoints.TIME);
            JsonObject bySlot = new JsonObject();
            for (JsonObject ad : Data.list("lib", "ads")) {
                if (Json.str(ad, "slot_start").compareTo(now) > 0 || Json.str(ad, "slot_end").compareTo(now) < 0) continue;
                ad.addProperty("page_id", "");
                String id = Json.str(ad, "slot_id");
                if (!bySlot.has(id)) bySlot.add(id, new com.google.gson.JsonArray());
                bySlot.getAsJsonArray(id).add(ad);
            }
            return Json.obj("success", true, "data", bySlot);
        };
        r.get("/ad/list", adList);
        r.get("/api/ad/list", adList);
        Router.Handler adPost = q -> {
            int items;
            try {
                String raw = q.get("items", "[]");
                items = com.google.gson.JsonParser.parseString(raw).isJsonArray() ? com.google.gson.JsonParser.parseString(raw).getAsJsonArray().size() : 0;
            } catch (RuntimeException e) {
                items = 0;
            }
            synchronized (s) {
                s.reports.add(Json.obj("kind", "ad", "items", items));
            }
            return Json.obj("success", items > 0 && q.get("sign") != null);
        };
        r.post("/ad/post", adPost);
        r.post("/api/ad/post", adPost);
        // a tapped ad: its material address (material_url, whose link= is where the app goes) with the page id
        r.any("/ad/report", q -> {
            synchronized (s) {
                s.reports.add(Json.obj("kind", "ad-click", "material", q.get("material"), "pageid", q.get("pageid"), "link", q.get("link")));
            }
            return Json.obj("success", q.get("pageid") != null);
        });

        // ---------- analytics upload (LogApi) ----------
        r.post("/_da_app", q -> {
            String type = q.get("logType", "");
            boolean ok = !q.files.isEmpty() || q.get("ls") != null;
            synchronized (s) {
                s.reports.add(Json.obj("kind", "log", "logType", type, "files", q.files.size()));
            }
            return Json.obj("success", ok);
        });

        // ---------- push status (PushApi) ----------
        r.post("/api/push/client", q -> {
            String token = q.get("deviceToken", "clientId", "cid");
            synchronized (s) {
                s.reports.add(Json.obj("kind", "push-client", "deviceToken", token, "user", s.username(q)));
            }
            return Json.obj("success", token != null && !token.isEmpty(), "message", "");
        });
        r.post("/api/push/report", q -> {
            String trace = q.get("traceId");
            synchronized (s) {
                s.reports.add(Json.obj("kind", "push-click", "traceId", trace, "status", q.get("status", "CLICKED")));
            }
            return Json.obj("success", trace != null && !trace.isEmpty(), "message", "");
        });

        // ---------- images: upload (jsbridge UploadService, MultipartUploader) and download ----------
        Router.Handler upload = q -> {
            if (q.files.isEmpty()) return Json.obj("success", false, "message", "没有文件");
            Map.Entry<String, byte[]> f = q.files.entrySet().iterator().next();
            String id;
            synchronized (s) {
                id = String.valueOf(100000 + s.uploads.size());
                s.uploads.put(id, f.getValue());
                s.uploadNames.put(id, q.fileNames.get(f.getKey()));
            }
            String url = "https://i.mainsite.example/download/" + id;
            return Json.obj("success", true, "snapped", false, "id", Long.parseLong(id), "fileCenterId", Long.parseLong(id), "fileCode", id,
                    "url", url, "fileCenterUrl", url, "fullUrl", url, "uri", "/download/" + id, "snap640Url", url, "snap120Url", url,
                    "snapUri", "/download/" + id, "size", f.getValue().length);
        };
        r.post("/snsapi/home/images/private/upload", upload);
        // the public image upload (UploadManager type 161: the instruction photos of drugsUpload.html)
        r.post("/snsapi/home/images/upload", upload);
        r.post("/api/upload/image", upload);
        r.post("/upload/image", upload);
        r.get("/download/{name}", q -> {
            String name = q.path("name");
            byte[] stored;
            synchronized (s) {
                stored = s.uploads.get(name);
            }
            if (stored != null) return new Resp(200, "application/octet-stream", stored);
            if (name.endsWith(".png") || name.endsWith(".jpg")) return new Resp(200, "image/png", placeholder(name));
            for (JsonObject v : Data.list("lib", "appVersions")) {
                // the update's package: a zip (as an APK is) that names its version
                if (Json.str(v, "default_url").endsWith("/" + name) || name.startsWith("medicinehelper-" + Json.str(v, "version"))) {
                    return new Resp(200, "application/vnd.android.package-archive", zip("version.txt", Json.str(v, "version")));
                }
            }
            return Resp.json(404, Json.obj("success", false, "message", "文件不存在"));
        });

        // ---------- community host: profile by user name (UserNameService; MainActivity/MyAccount read User) ----------
        r.get("/snsapi/username/{name}", q -> {
            JsonObject a = s.account(q.path("name"));
            if (a == null) return Json.obj("success", false, "message", "用户不存在", "items", null);
            return Json.obj("success", true, "items", Json.obj("username", Json.str(a, "username"), "nickname", Json.str(a, "nickname"),
                    "section", Json.str(a, "section"), "growthLevel", Json.num(a, "growthLevel"), "doctor", Json.bool(a, "doctor"),
                    "expert", Json.bool(a, "expert"), "actived", !Json.str(a, "phone").isEmpty()));
        });

        // ---------- web pages the app opens in its WebView (Pro privileges, topics, account pages) ----------
        Router.Handler page = q -> {
            String title = q.path.replaceAll(".*/", "").replaceAll("\\.html$", "");
            String user = s.username(q);
            StringBuilder body = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
            if (q.path.contains("/privilege/")) {
                body.append("<p>").append(user != null && s.isPro(user) ? "您已是 Pro 会员" : "开通 Pro 会员后可使用此功能").append("</p>");
            } else if (q.path.contains("activate")) {
                body.append("<p>").append(user != null && s.isPro(user) ? "已激活" : "未激活").append("</p>");
            } else if (q.get("service") != null) {
                body.append("<p><a href=\"").append(q.get("service").replace("\"", "%22")).append("\">继续</a></p>");
            }
            return Resp.text(200, "text/html; charset=utf-8", body.append("</body></html>").toString());
        };
        r.get("/html/privilege/{page}", page);
        r.get("/html/{page}", page);
        r.get("/activity/{page}", page); // the activity ad's link (MainActivity's HomeAdDialog)
        r.get("/api/user/jump", page);
        r.get("/accounts/activate/info", page);
        r.get("/redirect", page);
        r.get("/home", page);
        r.get("/idxyer", page);
        r.get("/doctor/identify", page);

        // ---------- the service terms (sign-in, Pro purchase): user.json "terms", one page per path ----------
        Router.Handler terms = q -> {
            JsonObject doc = Json.findBy(Data.list("user", "terms"), "path", q.path.replaceAll("^/+", ""));
            if (doc == null) return Resp.text(404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>页面不存在</body></html>");
            StringBuilder body = new StringBuilder();
            for (com.google.gson.JsonElement p : doc.getAsJsonArray("sections")) body.append("<p>").append(p.getAsString()).append("</p>");
            if (q.get("date") != null) body.append("<p>查看日期：").append(q.get("date").replaceAll("\\D", "")).append("</p>");
            return webPage(Json.str(doc, "title"), body.toString(), "");
        };
        r.get("/agreement", terms);
        r.get("/agreement/doctor", terms);
        r.get("/html/protocol/{page}", terms);

        // ---------- the user part's pages on the drugs host, in their plainest working form ----------
        // instruction upload (DrugInstructionDetailActivity): the claimed task from pageInit (key ""), photos
        // through imgSelectUpload (type 2, the public upload), sent to the claim endpoint through getServerData
        r.get("/drugsUpload.html", q -> webPage("上传说明书",
                "<p>请拍摄完整的药品说明书，每页一张。</p><div id=\"imgs\"></div>"
                        + "<button onclick=\"DXYJSBridge.call('imgSelectUpload',{type:2,maxNumber:9,width:1280,height:1280,quality:0.8},"
                        + "function(r){(r.images||[]).forEach(function(i){window.urls.push(i.url);var m=document.createElement('img');"
                        + "m.src=i.url;m.width=80;document.getElementById('imgs').appendChild(m);});})\">选择图片</button>"
                        + "<button onclick=\"post('/app/drug/claiminstruction/claim',{claimId:String(window.claimId),picPath:window.urls.join(',')})\">提交</button>",
                "function(d){window.claimId=d[''];window.urls=[];}"));
        // invitation (InvitePrepareActivity): the user's code from pageInit's userName, the share through setShareConfig
        r.get("/drugsInvite.html", q -> webPage("邀请有礼",
                "<p>邀请好友注册，双方各得 " + (int) Json.num(Data.file("user"), "invitationProDays") + " 天 Pro 会员。</p>"
                        + "<p>我的邀请码：<b id=\"code\"></b></p><p>已邀请：<span id=\"count\">0</span> 人</p>",
                "function(d){DXYJSBridge.call('getServerData',{method:'get',url:location.origin+'/app/user/invitation/code',"
                        + "params:{username:decodeURIComponent(d.userName||'')}},function(r){document.getElementById('code').textContent=r.inviteCode;"
                        + "document.getElementById('count').textContent=r.invitedCount;DXYJSBridge.call('setShareConfig',{title:'邀请有礼',"
                        + "description:'我的邀请码 '+r.inviteCode,url:r.inviteUrl,showModal:false});});}"));

        // ---------- hybrid pages: the newest resource package (none is published beyond the data's version) ----------
        r.post("/hybrid/resource/patch", q -> {
            JsonObject h = Data.object("lib", "hybrid");
            int server = (int) Json.num(h, "resource_version");
            int client = (int) Json.num(q.jsonObject(), "resource_version");
            boolean newer = server > client;
            return Json.obj("status", 200, "result", Json.obj("resource_version", server, "type", Json.str(h, "type"),
                    "patch_url", newer ? Json.str(h, "patch_url") : "", "sign_url", newer ? Json.str(h, "sign_url") : ""));
        });

        // ---------- invitation codes (library invite) ----------
        r.get("/app/user/invitation/code", q -> {
            String u = s.username(q);
            if (u == null) u = s.account(q.get("username")) != null ? q.get("username") : null;
            if (u == null) return Json.obj("inviteCode", "", "inviteUrl", "", "invitedCount", 0, "inviterCode", "");
            String code = inviteCode(u);
            int invited = 0;
            String inviter;
            synchronized (s) {
                for (State.User other : s.allUsers()) if (code.equals(other.inviter)) invited++;
                inviter = s.user(u).inviter;
            }
            return Json.obj("inviteCode", code, "inviteUrl", "https://i.mainsite.example/invite?code=" + code,
                    "invitedCount", invited, "inviterCode", inviter == null ? "" : inviter);
        });
        r.post("/app/user/invitation/code", q -> {
            String u = s.username(q);
            if (u == null) u = s.account(q.get("username")) != null ? q.get("username") : null;
            String code = q.get("code", "");
            String owner = null;
            for (String name : s.usernames()) if (inviteCode(name).equalsIgnoreCase(code)) owner = name;
            if (u == null || owner == null || owner.equals(u)) return Json.obj("inviteCode", "", "inviteUrl", "", "invitedCount", 0, "inviterCode", "");
            synchronized (s) {
                if (s.user(u).inviter == null) s.user(u).inviter = inviteCode(owner);
            }
            return Json.obj("inviteCode", inviteCode(u), "inviteUrl", "https://i.mainsite.example/invite?code=" + inviteCode(u),
                    "invitedCount", 0, "inviterCode", s.user(u).inviter);
        });

        // ---------- careers host: ResumeService ----------
        r.get("/ajax/resume/drugsTaskState", q -> {
            String u = s.username(q);
            if (u == null) return Json.failure(10002, "账号验证失败，请尝试重新登录");
            JsonObject t = Data.object("lib", "careersTask");
            return Json.result(Json.obj("taskState", false, "taskProcess", 0, "title", Json.str(t, "title"),
                    "detail", Json.str(t, "detail"), "url", Json.str(t, "url")));
        });
    }

    /** The page side of the JS bridge, as the app's bundled pages have it (assets/dxy_hybrid/js/bridge.js). */
    private static final String BRIDGE = "<script>(function(){var cbs={},next=1;window.DXYJSBridge={"
            + "call:function(m,p,cb){var c=-1;if(cb){c=next++;cbs[c]=cb;}var n=window.Android_DXYJSBridge;"
            + "if(n&&n.invoke){n.invoke(m,JSON.stringify(p||{}),c);}},"
            + "callback:function(j,c){var cb=cbs[c];if(cb){delete cbs[c];cb(typeof j==='string'?JSON.parse(j):j);}}};})();"
            + "function post(path,params){DXYJSBridge.call('getServerData',{method:'post',url:location.origin+path,params:params},"
            + "function(r){document.getElementById('result').textContent=r.message||JSON.stringify(r.data);});}</script>";

    /** A plain HTML page: title and body; with onInit also the bridge, whose pageInit answer goes to onInit once loaded. */
    private static Resp webPage(String title, String body, String onInit) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title>" + (onInit.isEmpty() ? "" : BRIDGE) + "</head><body><h1>" + title + "</h1>" + body
                + (onInit.isEmpty() ? "" : "<p id=\"result\"></p><script>window.addEventListener('load',function(){"
                        + "DXYJSBridge.call('pageInit',{}," + onInit + ");});</script>")
                + "</body></html>";
        return Resp.text(200, "text/html; charset=utf-8", html);
    }

    static byte[] zip(String entry, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
            z.putNextEntry(new java.util.zip.ZipEntry(entry));
            z.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * A one-page PDF whose page shows the title (as plain text; the app only stores and opens it).
     */
    static byte[] pdf(String title) {
        String text = title.replaceAll("[^\\x20-\\x7e]", "?").replace("(", "[").replace(")", "]");
        String stream = "BT /F1 14 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** An account's invitation code: six letters made from its name. */
    static String inviteCode(String username) {
        String h = Integer.toString(Math.abs(username.hashCode()), 36).toUpperCase(java.util.Locale.ROOT);
        return (h + "XXXXXX").substring(0, 6);
    }

    /** -1, 0 or 1 as a is older, the same or newer than b ("8.5.0" against "8.4.12"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i]) : 0;
            int q = i < y.length ? toInt(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The feedback library keeps the conversation id as a number. */
    private static long sessionNumber(String key) {
        return (key.hashCode() & 0x7fffffffL) + 1;
    }

    private static String feedbackKey(State s, Req q) {
        String u = s.username(q);
        if (u != null) return "user:" + u;
        return "device:" + q.get("ac", "mc", "deviceId", "");
    }

    /** The conversation with the replies of support: a reply after every so many messages (afterMessages). */
    private static List<JsonObject> conversation(State s, String key) {
        List<JsonObject> mine;
        synchronized (s) {
            mine = new ArrayList<>(s.feedback.getOrDefault(key, new ArrayList<>()));
        }
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> replies = Data.list("lib", "feedbackReplies");
        for (int i = 0; i < mine.size(); i++) {
            out.add(mine.get(i));
            for (JsonObject rep : replies) {
                long every = Json.num(rep, "afterMessages");
                if (every > 0 && (i + 1) % every == 0) {
                    out.add(Json.obj("content", Json.str(rep, "content"), "infoType", 1, "time", Json.str(mine.get(i), "time"), "reply", true, "from", 2));
                }
            }
        }
        return out;
    }

    private static int replies(List<JsonObject> msgs) {
        int n = 0;
        for (JsonObject m : msgs) if (Json.bool(m, "reply")) n++;
        return n;
    }

    /** A small solid image for the sample data's picture addresses, its colour taken from the name. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x80000000 | (name.hashCode() & 0x7f7f7f) | 0x404040));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
