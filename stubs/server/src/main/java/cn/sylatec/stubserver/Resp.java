package cn.sylatec.stubserver;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

/** An answer: status, content type and body. Handlers mostly return JSON, which becomes one of these. */
public final class Resp {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public Resp(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Resp json(int status, JsonElement json) {
        return new Resp(status, "application/json; charset=utf-8", Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public static Resp text(int status, String contentType, String text) {
        return new Resp(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
