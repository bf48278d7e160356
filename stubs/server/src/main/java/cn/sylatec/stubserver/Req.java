package cn.sylatec.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request as the handlers see it: method, host, path, the path's {names}, and every parameter
 * whatever way the client sent it (query string, form body, JSON body, multipart text parts).
 */
public final class Req {
    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, List<String>> params = new LinkedHashMap<>();
    /** multipart file parts: part name to its bytes */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** multipart file parts: part name to the file name the client gave */
    public final Map<String, String> fileNames = new LinkedHashMap<>();
    public final Map<String, String> pathVars = new LinkedHashMap<>();
    public JsonElement jsonBody;
    public byte[] body = new byte[0];

    Req(String method, String host, String path) {
        this.method = method;
        this.host = host;
        this.path = path;
    }

    static Req from(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), host.toLowerCase(Locale.ROOT),
                ex.getRequestURI().getRawPath());
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
        }
        r.parseForm(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody()) {
            r.body = readAll(in);
        }
        r.parseBody();
        return r;
    }

    /** A request made in code (tests of the server's rules). */
    public static Req of(String method, String path, String... nameValues) {
        Req r = new Req(method, "localhost", path);
        for (int i = 0; i + 1 < nameValues.length; i += 2) r.add(nameValues[i], nameValues[i + 1]);
        return r;
    }

    public Req header(String name, String value) {
        headers.put(name.toLowerCase(Locale.ROOT), value);
        return this;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            add(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseBody() {
        if (body.length == 0) return;
        String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            parseMultipart(headers.get("content-type"));
        } else if (type.contains("json") || text.trim().startsWith("{")) {
            try {
                jsonBody = JsonParser.parseString(text);
                if (jsonBody.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : jsonBody.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        if (v.isJsonArray()) {
                            for (JsonElement item : v.getAsJsonArray()) add(e.getKey(), asText(item));
                        } else if (!v.isJsonNull()) {
                            add(e.getKey(), asText(v));
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON after all: leave the body as bytes
            }
        } else {
            parseForm(text);
        }
    }

    private static String asText(JsonElement v) {
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            if (headerEnd > next) { // an empty part (a client that writes the delimiter twice)
                pos = next;
                continue;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerParam(partHeaders, "name");
            String fileName = headerParam(partHeaders, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, data);
                    fileNames.put(name, fileName);
                } else {
                    add(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The first value of the first of these names that the request carries, else null. */
    public String get(String... names) {
        for (String n : names) {
            List<String> v = params.get(n);
            if (v != null && !v.isEmpty() && v.get(0) != null) return v.get(0);
            String pv = pathVars.get(n);
            if (pv != null) return pv;
        }
        return null;
    }

    public String get(String name, String fallback) {
        String v = get(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public List<String> all(String name) {
        List<String> v = params.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    public int getInt(String name, int fallback) {
        String v = get(name);
        if (v == null) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String path(String name) {
        return pathVars.get(name);
    }

    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    public JsonObject jsonObject() {
        return jsonBody != null && jsonBody.isJsonObject() ? jsonBody.getAsJsonObject() : new JsonObject();
    }

    @Override
    public String toString() {
        return method + " " + host + path + " " + params;
    }
}
