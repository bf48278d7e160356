package cn.sylatec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drug-data packages, built from data/datapkg.json:
 * <ul>
 * <li>the incremental update of drug.db: {@code POST v1.0/pkg/update/status} lists the packages that start at or
 * after {@code baseTimestamp} ("yyyy-MM-dd HH:mm:ss"); each package is a zip holding one SQL text whose statements
 * are separated by {@code @^#$}, served at {@code /download/datapkg/update-<id>.zip}; a label value is stored
 * encrypted as drug.sql's rows are, its plain text in a "--" entry above it that stays out of the package;</li>
 * <li>the offline category databases: {@code GET v1.0/packing/categoryDownloadUrlList} lists the parent category
 * and its children; each child's database is made from its SQL with sqlite3 (or python3) and served at
 * {@code /download/datapkg/cat-<id>.db?v=<version>}. The SQLCipher stand-in keeps data plain, so the file is plain
 * SQLite; the secret it is "encrypted" with travels as the app expects it, AES-encrypted (ECB, PKCS5, Base64)
 * with the database key of the app's version, the key that the {@code drugs_encryption} stand-in derives
 * ("stubdbkey" + the version code in 7 digits); the version comes from the {@code app-version} header;</li>
 * <li>{@code GET v1.0/pkg/update/status/polymerization}: update packages per downloaded category (none in the
 * sample data: every category is at its latest version).</li>
 * </ul>
 * Registered before ProEndpoints, so these answers win over its empty ones.
 */
final class DataPackageEndpoints {
    private DataPackageEndpoints() {}

    private static final String P = ProEndpoints.P;
    private static final String SEP = "@^#$";
    private static final ConcurrentHashMap<String, byte[]> FILES = new ConcurrentHashMap<>();

    static void register(Router r, State s) {
        r.post(P + "pkg/update/status", ProEndpoints.signedIn(s, (q, u) -> {
            String since = q.get("baseTimestamp", "");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject p : Data.list("datapkg", "updatePackages")) {
                if (Json.str(p, "start").compareTo(since) < 0) continue;
                items.add(Json.obj("id", (int) Json.num(p, "id"),
                        "basePkgPath", base(q) + "/download/datapkg/update-" + (int) Json.num(p, "id") + ".zip",
                        "extraPkgPath", "", "start", Json.str(p, "start"), "end", Json.str(p, "end")));
            }
            return Json.results(items);
        }));
        r.get(P + "pkg/update/status/polymerization", ProEndpoints.signedIn(s, (q, u) -> {
            List<JsonObject> items = new ArrayList<>();
            JsonElement asked = JsonParser.parseString(q.get("json", "[]"));
            if (asked.isJsonArray()) {
                for (JsonElement e : asked.getAsJsonArray()) {
                    int cateId = e.getAsJsonObject().get("cateId").getAsInt();
                    if (child(cateId) != null) items.add(Json.obj("cateId", cateId, "pkgList", new JsonArray()));
                }
            }
            return Json.results(items);
        }));
        r.get(P + "packing/categoryDownloadUrlList", ProEndpoints.signedIn(s, (q, u) -> {
            String version = Json.str(Data.file("datapkg"), "categoryVersion");
            String key = dbKey(q.headers.getOrDefault("app-version", ""));
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject parent : Data.list("datapkg", "categoryParents")) {
                JsonArray children = new JsonArray();
                long total = 0;
                for (JsonElement c : parent.getAsJsonArray("children")) {
                    JsonObject child = c.getAsJsonObject();
                    int id = (int) Json.num(child, "cateId");
                    long size = categoryDb(id).length;
                    total += size;
                    children.add(Json.obj("cateId", id, "cateName", Json.str(child, "cateName"), "desc", Json.str(child, "desc"),
                            "type", (int) Json.num(child, "type"), "recommend", Json.bool(child, "recommend"), "totalSize", size,
                            "downloadUrl", base(q) + "/download/datapkg/cat-" + id + ".db?v=" + version,
                            "latestVersion", version));
                }
                JsonObject category = Json.obj("cateId", (int) Json.num(parent, "cateId"), "cateName", Json.str(parent, "cateName"),
                        "desc", Json.str(parent, "desc"), "type", (int) Json.num(parent, "type"), "totalSize", total,
                        "children", children);
                JsonArray categories = new JsonArray();
                categories.add(category);
                // one secret per answer (the app hands it to every child)
                items.add(Json.obj("newEncryptSecret", aes(Json.str(parent, "secret"), key), "latestVersion", version,
                        "category", categories));
            }
            return Json.results(items);
        }));
        r.get("/download/datapkg/{name}", q -> {
            String name = q.path("name");
            if (name.startsWith("update-") && name.endsWith(".zip")) {
                String id = name.substring("update-".length(), name.length() - ".zip".length());
                JsonObject p = Json.findBy(Data.list("datapkg", "updatePackages"), "id", id);
                if (p != null) return new Resp(200, "application/zip", updateZip(p));
            } else if (name.startsWith("cat-") && name.endsWith(".db")) {
                int id = (int) ProEndpoints.parseLong(name.substring("cat-".length(), name.length() - ".db".length()));
                if (child(id) != null) return new Resp(200, "application/octet-stream", categoryDb(id));
            }
            return Resp.json(404, Json.obj("success", false, "message", "文件不存在"));
        });
    }

    /** Scheme and host the request came in on, so the app downloads from the host it asked. */
    private static String base(Req q) {
        String host = q.headers.getOrDefault("host", q.host);
        return "http://" + host;
    }

    private static JsonObject child(int cateId) {
        for (JsonObject parent : Data.list("datapkg", "categoryParents")) {
            for (JsonElement c : parent.getAsJsonArray("children")) {
                if (Json.num(c.getAsJsonObject(), "cateId") == cateId) return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static byte[] updateZip(JsonObject p) throws IOException {
        List<String> sql = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("sql")) {
            if (!e.getAsString().startsWith("--")) sql.add(e.getAsString());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("update-" + (int) Json.num(p, "id") + ".sql"));
            zip.write(String.join(SEP + "\n", sql).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The category's SQLite file, made once from its SQL. */
    static byte[] categoryDb(int cateId) {
        return FILES.computeIfAbsent("cat-" + cateId, k -> {
            try {
                StringBuilder script = new StringBuilder();
                for (JsonElement e : child(cateId).getAsJsonArray("sql")) script.append(e.getAsString()).append(";\n");
                File dir = Files.createTempDirectory("stub-datapkg").toFile();
                File db = new File(dir, k + ".db");
                runSql(db, script.toString());
                byte[] out = Files.readAllBytes(db.toPath());
                db.delete();
                dir.delete();
                return out;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("could not make the category database " + cateId, e);
            }
        });
    }

    /** As build-tools/drugdb.sh: sqlite3 if there is one, else python3's sqlite3 module. */
    private static void runSql(File db, String script) throws IOException, InterruptedException {
        ProcessBuilder pb;
        if (onPath("sqlite3")) {
            pb = new ProcessBuilder("sqlite3", "-bail", db.getPath());
        } else {
            pb = new ProcessBuilder("python3", "-c",
                    "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.executescript(sys.stdin.read()); c.commit(); c.close()",
                    db.getPath());
        }
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(script.getBytes(StandardCharsets.UTF_8));
        }
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("sqlite failed: " + log);
    }

    private static boolean onPath(String tool) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(d, tool).canExecute()) return true;
        }
        return false;
    }

    /** The database key the drugs_encryption stand-in derives for an app version ("8.5.0" gives code 8500). */
    static String dbKey(String versionName) {
        int code;
        try {
            boolean dot = versionName.contains(".");
            boolean single = dot && versionName.indexOf('.') == versionName.lastIndexOf('.');
            code = dot ? Integer.parseInt(versionName.replaceAll("[.]", "") + (single ? "00" : "0")) : 0;
        } catch (NumberFormatException e) {
            code = 0;
        }
        return String.format(Locale.ROOT, "stubdbkey%07d", Math.max(code, 0) % 10000000);
    }

    static String aes(String plain, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
