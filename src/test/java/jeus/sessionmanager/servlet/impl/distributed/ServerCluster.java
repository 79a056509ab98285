package jeus.sessionmanager.servlet.impl.distributed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: server processes of the host stand-in on loopback, sharing one domain file written for the test.
 * Server i listens on portBase + 100 * i (transport; the group node on +1) and serves HTTP on +80.
 */
public class ServerCluster implements AutoCloseable {
    private final String domain;
    private final int portBase;
    private final File domainFile;
    private final Map<String, Process> processes = new LinkedHashMap<>();
    /** Options of the server processes started from now on, e.g. -Djeus.scavenge.period=600. */
    public final List<String> jvmOptions = new ArrayList<>();
    /** The cookie of the last reply of each client name. */
    public final Map<String, String> cookies = new LinkedHashMap<>();

    /** config: the children of the session-cluster config (timeouts, backup level, ...) */
    public ServerCluster(String domain, int portBase, int servers, String type, String config) throws IOException {
        this.domain = domain;
        this.portBase = portBase;
        StringBuilder xml = new StringBuilder("<domain name=\"" + domain + "\">\n");
        for (int i = 1; i <= servers; i++) {
            xml.append("<server name=\"server").append(i).append("\" host=\"127.0.0.1\" port=\"")
                .append(portBase + 100 * i).append("\" http-port=\"").append(portBase + 100 * i + 80)
                .append("\" cluster=\"cluster1\"/>\n");
        }
        xml.append("<session-cluster type=\"").append(type).append("\" mode=\"default\" exclude-das=\"false\">\n<common>\n")
            .append("<connect-timeout>2000</connect-timeout><read-timeout>4000</read-timeout>\n")
            .append("<failover-delay>1</failover-delay><restart-delay>1</restart-delay>\n")
            .append(config).append("</common>\n</session-cluster>\n</domain>\n");
        domainFile = new File("target", domain + "-domain.xml");
        domainFile.getParentFile().mkdirs();
        Files.write(domainFile.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void start(String server) throws Exception {
        start(server, "jeus.server.host.ServerHost");
    }

    /** Starts the server through another main class, given the server name, the domain file and then args. */
    public void start(String server, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass, server, domainFile.getPath()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target", domain + "-" + server + ".log")));
        processes.put(server, builder.start());
        waitFor("server " + server + " serves", 30000, () -> {
            try {
                admin(server, "monitor");
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Stops a server in order (its shutdown hook leaves the group). */
    public void stop(String server) throws InterruptedException {
        Process process = processes.remove(server);
        process.destroy();
        process.waitFor(20, TimeUnit.SECONDS);
    }

    /** Kills a server without its shutdown hook, as a crash. */
    public void kill(String server) throws InterruptedException {
        Process process = processes.remove(server);
        process.destroyForcibly();
        process.waitFor(20, TimeUnit.SECONDS);
    }

    /** GET /app?query on the server with the client's cookie; the reply's cookie becomes the client's. */
    public Map<String, String> request(String server, String client, String query) throws IOException {
        HttpURLConnection connection = open(server, "/app?" + query);
        if (cookies.get(client) != null) {
            connection.setRequestProperty("Cookie", "JSESSIONID=" + cookies.get(client));
        }
        Map<String, String> reply = read(connection);
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookies.put(client, setCookie.substring("JSESSIONID=".length(), setCookie.indexOf(';')));
        }
        return reply;
    }

    /** /admin/command on the server: its counts, keys and backup information. */
    public Map<String, String> admin(String server, String command) throws IOException {
        return read(open(server, "/admin/" + command));
    }

    /** One figure of /admin/monitor on the server, null while it does not answer. */
    public String monitor(String server, String what) {
        try {
            return admin(server, "monitor").get(what);
        } catch (IOException e) {
            return null;
        }
    }

    private HttpURLConnection open(String server, String path) throws IOException {
        int index = Integer.parseInt(server.substring("server".length()));
        HttpURLConnection connection =
            (HttpURLConnection) new URL("http://127.0.0.1:" + (portBase + 100 * index + 80) + path).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static Map<String, String> read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        Map<String, String> reply = new LinkedHashMap<>();
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                reply.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return reply;
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(200);
        }
    }

    @Override
    public void close() throws InterruptedException {
        for (String server : processes.keySet().toArray(new String[0])) {
            kill(server);
        }
    }
}
