package cn.sylatec.stubserver;

/**
 * The drug part's web pages on the drugs host (ApiUrls.getDrugsUrl): the label correction page
 * (drugsDebug.html, NewDrugCorrectActivity) and the missing-drug page of a search that found nothing
 * (drugsMiss.html, NewDrugFeedbackActivity), in their plainest working form. Each asks the app for its
 * data through the JS bridge (pageInit) and sends its form through the bridge's getServerData, which
 * the app runs with its own HTTP client; the form of drugsMiss.html is answered here
 * (/app/feedback/noresult/add), that of drugsDebug.html by AppEndpoints (errorfield/add).
 */
final class DrugPageEndpoints {
    private DrugPageEndpoints() {}

    /** The page side of the bridge, as the app's bundled pages have it (assets/dxy_hybrid/js/bridge.js). */
    private static final String BRIDGE = "<script>(function(){var cbs={},next=1;window.DXYJSBridge={"
            + "call:function(m,p,cb){var c=-1;if(cb){c=next++;cbs[c]=cb;}var n=window.Android_DXYJSBridge;"
            + "if(n&&n.invoke){n.invoke(m,JSON.stringify(p||{}),c);}},"
            + "callback:function(j,c){var cb=cbs[c];if(cb){delete cbs[c];cb(typeof j==='string'?JSON.parse(j):j);}}};})();"
            + "function post(path,params){DXYJSBridge.call('getServerData',{method:'post',url:location.origin+path,params:params},"
            + "function(r){document.getElementById('result').textContent=JSON.stringify(r);});}</script>";

    static void register(Router r, State s) {
        r.get("/drugsDebug.html", q -> page("错误反馈",
                "<p id=\"field\"></p><blockquote id=\"content\"></blockquote>"
                        + "<textarea id=\"text\" placeholder=\"请描述错误内容\"></textarea>"
                        + "<button onclick=\"post('/app/drugErrorCorrection/errorfield/add',{drugId:String(window.drugId),"
                        + "fieldName:document.getElementById('field').textContent,"
                        + "errorContent:document.getElementById('content').textContent,"
                        + "content:document.getElementById('text').value})\">提交</button>",
                "function(d){window.drugId=d.drugId;document.getElementById('title').textContent=d.title;"
                        + "var c=d.context||{};document.getElementById('field').textContent=c.subtitle||'';"
                        + "document.getElementById('content').textContent=c.content||'';}"));
        r.get("/drugsMiss.html", q -> page("我要反馈",
                "<p>没有找到您要的药品？告诉我们：</p><input id=\"name\"><textarea id=\"text\" placeholder=\"补充说明（选填）\"></textarea>"
                        + "<button onclick=\"post('/app/feedback/noresult/add',{name:document.getElementById('name').value,"
                        + "content:document.getElementById('text').value})\">提交</button>",
                "function(d){document.getElementById('name').value=d.name||'';}"));
        // the missing-drug form: kept with the signed-in user, as /app/feedback/drug does
        r.post("/app/feedback/noresult/add", q -> {
            String name = q.get("name", "");
            if (name.trim().isEmpty()) return Json.ndError("bad_request", "请填写药品名称");
            String u = s.username(q);
            if (u != null) synchronized (s) {
                s.user(u).feedback.add(Json.obj("kind", "no-result", "name", name.trim(), "content", q.get("content", "")));
            }
            return Json.nd(Json.obj("name", name.trim(), "received", true));
        });
    }

    private static Resp page(String title, String form, String onInit) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title>" + BRIDGE + "</head><body><h1 id=\"title\">" + title + "</h1>" + form
                + "<pre id=\"result\"></pre><script>window.addEventListener('load',function(){"
                + "DXYJSBridge.call('pageInit',{}," + onInit + ");});</script></body></html>";
        return Resp.text(200, "text/html; charset=utf-8", html);
    }

    /**
     * The full label as DrugDetailActivity asks for it online (app/drug/details, category 2): every field,
     * each value AES-encrypted (ECB, PKCS5, base64) with the database key that the drugs_encryption
     * stand-in gives the requesting app version (header app-version), which the app decrypts with.
     */
    static com.google.gson.JsonObject encryptedLabel(com.google.gson.JsonObject drug, Req q) {
        String key = String.format("stubdbkey%07d", versionCode(q.header("app-version")) % 10000000L);
        java.util.List<com.google.gson.JsonObject> fields = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement f : drug.getAsJsonArray("fields")) {
            com.google.gson.JsonObject fo = f.getAsJsonObject().deepCopy();
            fo.addProperty("value", encrypt(Json.str(fo, "value"), key));
            fields.add(fo);
        }
        return Json.nd(Json.dataList(Page.of(fields, 1, fields.size(), 1)));
    }

    /** The app's version as a number, as its Encryption class turns "1.0" into 1000 and "1.2.3" into 1230. */
    private static int versionCode(String version) {
        if (version == null || !version.contains(".")) return 0;
        try {
            String digits = version.replace(".", "");
            return Integer.parseInt(version.indexOf('.') == version.lastIndexOf('.') ? digits + "00" : digits + "0");
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String encrypt(String text, String key) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "AES"));
            return java.util.Base64.getEncoder().encodeToString(
                    cipher.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
