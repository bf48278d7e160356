package cn.sylatec.testing;

import cn.sylatec.stubserver.StubServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure the server stand-in (stubs/server) answers on this machine's ports 80 and 443 before each
 * test. It runs as a process of its own (the test JVM's security providers, Conscrypt first, cannot
 * serve TLS): started from here with the test class path, or the copy of the same version that another
 * test JVM on this machine already started is used. It ends by itself once its JVM has ended and nobody
 * used it for 30 s. The app reaches it through its own base URLs (stubs/hosts, read through -Djdk.net.hosts.file).
 * <pre>
 * &#64;Rule public ServerRule server = new ServerRule();
 * </pre>
 */
public class ServerRule extends ExternalResource {
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    private static final String MAIN = "cn.sylatec.stubserver.Main";

    @Override
    protected void before() {
        ensureRunning();
    }

    /**
     * Returns once this checkout's version of the stand-in answers. A copy of another version (another
     * checkout's, while their code differs) is waited for until it has ended (it ends 30 s after its
     * test JVM); the copy started here, if any, then takes the ports.
     */
    public static synchronized void ensureRunning() {
        String mine = StubServer.version();
        long deadline = System.currentTimeMillis() + 200_000;
        Process process = null;
        String there;
        while (!mine.equals(there = StubServer.versionAt(HTTP_PORT))) {
            if (there == null && (process == null || !process.isAlive())) process = start();
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(there == null
                        ? "the server stand-in did not start; see " + LOG.getAbsolutePath()
                        : "ports " + HTTP_PORT + "/" + HTTPS_PORT + " stay held by another version of the server stand-in");
            }
            try {
                // while another version holds the ports, ask seldom: copies built before pings stopped
                // counting as use end only after 30 s without any request
                Thread.sleep(there == null ? 200 : 31_000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final File LOG = new File(System.getProperty("basedir", "."), "target/stub-server.log");

    private static Process start() {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(serverClassPath());
        cmd.add(MAIN);
        cmd.add(String.valueOf(HTTP_PORT));
        cmd.add(String.valueOf(HTTPS_PORT));
        cmd.add("--test-control");
        cmd.add("--parent");
        cmd.add(String.valueOf(ProcessHandle.current().pid()));
        try {
            return new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG))
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        } catch (IOException e) {
            throw new IllegalStateException("could not start the server stand-in", e);
        }
    }

    /** The stand-in's classes and Gson, from the test class path surefire hands over. */
    private static String serverClassPath() {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> keep = new ArrayList<>();
        for (String e : cp.split(File.pathSeparator)) {
            String n = e.replace('\\', '/');
            if (n.contains("stub-server") || n.contains("stubs/server/target/classes") || n.matches(".*/gson-[0-9.]+\\.jar")) keep.add(e);
        }
        return String.join(File.pathSeparator, keep);
    }

    /**
     * Makes the sample account Pro until expireDate ("yyyy-MM-dd"): the only way an account becomes Pro.
     * The server may be shared with other test JVMs: use an account no other test expects to be not Pro
     * (student_chen is kept for this).
     */
    public static void makePro(String username, String expireDate) {
        ensureRunning();
        String body = post("http://localhost/__stub/pro", "username=" + enc(username) + "&expireDate=" + enc(expireDate));
        if (!body.contains("\"success\":true")) throw new IllegalStateException("could not make " + username + " Pro: " + body);
    }

    /** Signs a sample account in with its password; returns the answer (JSON with token and sid). */
    public static String signIn(String username, String password) {
        ensureRunning();
        return post("https://auth.mainsite.example/api/login", "username=" + enc(username) + "&password=" + enc(password));
    }

    /**
     * The code last "sent" to phone, read as its owner would: from the stand-in's SMS outbox, the lines
     * "[sms outbox] to <phone>: code <code>" of its log (this checkout's). Null if none was sent.
     */
    public static String smsCodeSentTo(String phone) {
        String code = null;
        try {
            String prefix = "[sms outbox] to " + phone + ": code ";
            for (String line : new String(java.nio.file.Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith(prefix)) code = line.substring(prefix.length()).trim();
            }
        } catch (IOException e) {
            throw new IllegalStateException(LOG.getAbsolutePath(), e);
        }
        return code;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException(url, e);
        }
    }
}
