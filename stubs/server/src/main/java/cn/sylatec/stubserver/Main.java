package cn.sylatec.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Starts the server stand-in as a process:
 * {@code java -cp stubs/server/target/stub-server-1.0-SNAPSHOT.jar:<gson jar> cn.sylatec.stubserver.Main
 * [httpPort [httpsPort]] [--test-control] [--parent PID]} (80 and 443 by default). Prints each request.
 * The app's JVM reads stubs/hosts (-Djdk.net.hosts.file) and trusts the stand-in's key
 * (-Djavax.net.ssl.trustStore=stubs/server/target/classes/tls/truststore.p12).
 * <ul>
 * <li>--test-control: opens the control path through which a test makes an account Pro (the test
 * helper passes it; the start command does not).</li>
 * <li>--parent PID: ends the server once that process has ended and no request came for 30 s (the
 * test helper starts it so; other test JVMs on this machine may still be using it), at once when it
 * runs in the test JVM's own network namespace.</li>
 * </ul>
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        List<Integer> ports = new ArrayList<>();
        boolean testControl = false;
        long parent = -1;
        for (int i = 0; i < args.length; i++) {
            if ("--test-control".equals(args[i])) testControl = true;
            else if ("--parent".equals(args[i]) && i + 1 < args.length) parent = Long.parseLong(args[++i]);
            else ports.add(Integer.parseInt(args[i]));
        }
        int httpPort = ports.size() > 0 ? ports.get(0) : 80;
        int httpsPort = ports.size() > 1 ? ports.get(1) : 443;
        if (StubServer.runningAt(httpPort)) {
            System.out.println("the server stand-in already runs on port " + httpPort);
            return;
        }
        StubServer server = new StubServer(testControl).verbose(true).start(httpPort, httpsPort);
        System.out.println("server stand-in listening on loopback ports " + httpPort + " and " + httpsPort);
        if (parent > 0) {
            Optional<ProcessHandle> p = ProcessHandle.of(parent);
            while (true) {
                Thread.sleep(2000);
                boolean parentGone = !p.isPresent() || !p.get().isAlive();
                // in the test JVM's own network namespace (stubs/server/netns/bin/java) nobody else can reach it
                boolean alone = System.getenv("MH_STUB_NETNS") != null;
                if (parentGone && (alone || System.currentTimeMillis() - server.lastRequestMillis() > 30_000)) {
                    server.stop();
                    System.exit(0);
                }
            }
        }
        Thread.currentThread().join();
    }
}
