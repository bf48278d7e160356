package cn.sylatec.testing;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure the server stand-in (stubs/server) answers on this machine's ports 80 and 443 before each
 * test. It runs as a process of its own (the test JVM's security providers, Conscrypt first, cannot
 * serve TLS): started from here with the test class path, or the copy another test JVM on this
 * machine already started is used. It ends by itself once this JVM has ended and nobody used it for
 * 30 s. The app reaches it through its own base URLs (stubs/hosts, read through -Djdk.net.hosts.file).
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

    public static synchronized void ensureRunning() {
        if (running()) return;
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
        File log = new File("target", "stub-server.log");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            for (int i = 0; i < 100 && !running(); i++) {
                if (!p.isAlive() && !running()) break;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("could not start the server stand-in", e);
        }
        if (!running()) throw new IllegalStateException("the server stand-in did not start; see " + log.getAbsolutePath());
    }

    private static boolean running() {
        try {
            URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), HTTP_PORT, "/__stub/ping");
            HttpURLConnection c = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("medicinehelper-server-stand-in");
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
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

    /** Makes the sample account Pro until expireDate ("yyyy-MM-dd"): the only way an account becomes Pro. */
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
