package cn.sylatec.stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (news, guides, pathways, drug data and search, user, Pro, orders,
 * messages, feedback, ads, analytics and push-status uploads, app update, sign-in). One router serves
 * every host that stubs/hosts points at this machine, on port 80 (http) and 443 (https, with the
 * self-signed key that tls.sh made at build time). Answers are computed from the request, the sample
 * data (data/*.json) and what the users did so far ({@link State}).
 */
public final class StubServer {
    public static final String STAND_IN_ID = "medicinehelper-server-stand-in";

    private final Router router = new Router();
    private final State state = new State();
    private final boolean testControl;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private volatile boolean verbose;
    private volatile long lastRequest = System.currentTimeMillis();

    /**
     * @param testControl switches on the control path /__stub/pro, through which a test makes an
     *                    account Pro; off for the start command, so nothing but a test can do it.
     */
    public StubServer(boolean testControl) {
        this.testControl = testControl;
        SsoEndpoints.register(router, state);
        AppEndpoints.register(router, state);
        DataPackageEndpoints.register(router, state); // before ProEndpoints: its package answers win
        ProEndpoints.register(router, state);
        GuideEndpoints.register(router, state);
        CmsEndpoints.register(router, state);
        LibEndpoints.register(router, state);
        DrugPageEndpoints.register(router, state);
        router.get("/__stub/ping", r -> Json.obj("standIn", STAND_IN_ID, "version", version(),
                "from", String.valueOf(StubServer.class.getProtectionDomain().getCodeSource().getLocation())));
        router.post("/__stub/pro", this::grantPro);
    }

    private Object grantPro(Req r) {
        if (!testControl) return new Resp(403, "text/plain", "test control is off".getBytes(StandardCharsets.UTF_8));
        String username = r.get("username");
        if (state.account(username) == null) return Resp.json(404, Json.obj("success", false, "message", "no such account"));
        state.grantPro(username, r.get("expireDate", "2099-12-31"));
        return Json.obj("success", true, "username", username);
    }

    public State state() {
        return state;
    }

    public StubServer verbose(boolean v) {
        verbose = v;
        return this;
    }

    /** Binds loopback:httpPort and, if httpsPort > 0, loopback:httpsPort. Throws if a port is taken. */
    public StubServer start(int httpPort, int httpsPort) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        if (httpsPort > 0) {
            try {
                https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
            } catch (IOException e) {
                http = null;
                throw e;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", this::serve);
            https.setExecutor(executor);
            https.start();
        }
        http.start();
        return this;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/tls/keystore.p12")) {
            if (in == null) throw new IOException("tls/keystore.p12 is missing: build stubs/server (tls.sh makes it)");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            // the JDK's own provider: the test JVM may have put another one (Conscrypt) first
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Runs the request through the router, as the HTTP server does. */
    public Resp handle(Req req) {
        Router.Handler h = router.find(req);
        if (h == null) {
            return Resp.json(404, Json.obj("success", false, "code", "not_found", "message", "no such endpoint: " + req.method + " " + req.path));
        }
        try {
            Object out = h.handle(req);
            if (out instanceof Resp) return (Resp) out;
            if (out instanceof JsonElement) return Resp.json(200, (JsonElement) out);
            if (out instanceof String) return Resp.text(200, "text/html; charset=utf-8", (String) out);
            return Resp.json(200, Json.el(out));
        } catch (Exception e) {
            return Resp.json(500, Json.obj("success", false, "code", "error", "message", String.valueOf(e)));
        }
    }

    public long lastRequestMillis() {
        return lastRequest;
    }

    private void serve(HttpExchange ex) throws IOException {
        // a ping (a test JVM waiting for its own version) does not keep an orphaned copy alive
        if (!"/__stub/ping".equals(ex.getRequestURI().getPath())) lastRequest = System.currentTimeMillis();
        try {
            Req req = Req.from(ex);
            Resp resp = handle(req);
            if (verbose) System.out.println(resp.status + " " + req);
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
            boolean head = "HEAD".equals(req.method);
            // a HEAD answer names the length its GET would send (a downloader's first probe reads it)
            if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(resp.body.length));
            ex.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
            if (!head && resp.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(resp.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static final String[] DATA = {"accounts", "articles", "drugs", "infection", "lib", "pro", "user", "datapkg"};
    private static final Class<?>[] CODE = {StubServer.class, Router.class, Req.class, Resp.class, Json.class, Page.class,
            Data.class, State.class, SsoEndpoints.class, AppEndpoints.class, ProEndpoints.class, GuideEndpoints.class,
            CmsEndpoints.class, LibEndpoints.class, DrugPageEndpoints.class, DataPackageEndpoints.class};
    private static String version;

    /** A digest of this copy's classes and sample data: two copies answer alike when it is the same. */
    public static synchronized String version() {
        if (version != null) return version;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            for (Class<?> c : CODE) digest(md, c.getResourceAsStream(c.getSimpleName() + ".class"));
            for (String d : DATA) digest(md, StubServer.class.getResourceAsStream("/data/" + d + ".json"));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            version = sb.substring(0, 12);
        } catch (Exception e) {
            version = "unknown";
        }
        return version;
    }

    private static void digest(java.security.MessageDigest md, InputStream in) throws IOException {
        if (in == null) return;
        try (InputStream i = in) {
            md.update(i.readAllBytes());
        }
    }

    /**
     * What answers /__stub/ping on loopback:port: null if nothing does (or not a copy of this
     * stand-in), else its version.
     */
    public static String versionAt(int port) {
        try {
            URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/__stub/ping");
            HttpURLConnection c = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!body.contains(STAND_IN_ID)) return null;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"version\":\"(\\w+)\"").matcher(body);
                return m.find() ? m.group(1) : "";
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** True when a copy of this stand-in answers on loopback:port. */
    public static boolean runningAt(int port) {
        try {
            URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/__stub/ping");
            HttpURLConnection c = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(STAND_IN_ID);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
