package cn.sylatec.stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes by method and path; the host does not matter, since every base URL of the app has its own
 * path prefix (/app/..., /user/api/v1.0/..., /api/..., /webservices/..., ...). A segment written
 * {name} matches any one segment and is handed to the handler as a path variable.
 */
public final class Router {
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** method "*" matches any method. */
    public Router on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        return this;
    }

    public Router get(String pattern, Handler h) { return on("GET", pattern, h); }
    public Router post(String pattern, Handler h) { return on("POST", pattern, h); }
    public Router put(String pattern, Handler h) { return on("PUT", pattern, h); }
    public Router delete(String pattern, Handler h) { return on("DELETE", pattern, h); }
    public Router any(String pattern, Handler h) { return on("*", pattern, h); }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    /** The handler for this request (path variables filled in), or null. A literal segment beats a {name}. */
    public Handler find(Req req) {
        String[] segs = split(req.path);
        Route best = null;
        int bestLiterals = -1;
        for (Route r : routes) {
            // a HEAD request is answered as the GET of the same path, without the body
            boolean head = req.method.equals("HEAD") && r.method.equals("GET");
            if (!r.method.equals("*") && !r.method.equals(req.method) && !head) continue;
            if (r.segments.length != segs.length) continue;
            int literals = 0;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                String s = r.segments[i];
                if (s.startsWith("{") && s.endsWith("}")) continue;
                if (s.equals(decode(segs[i]))) literals++;
                else ok = false;
            }
            if (ok && literals > bestLiterals) {
                best = r;
                bestLiterals = literals;
            }
        }
        if (best == null) return null;
        for (int i = 0; i < segs.length; i++) {
            String s = best.segments[i];
            if (s.startsWith("{") && s.endsWith("}")) req.pathVars.put(s.substring(1, s.length() - 1), decode(segs[i]));
        }
        return best.handler;
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
