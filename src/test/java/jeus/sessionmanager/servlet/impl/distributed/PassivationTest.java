package jeus.sessionmanager.servlet.impl.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.junit.Test;

import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * Passivation of idle sessions to files and their activation, the count and memory thresholds, the backup
 * side, scavenging on the distributed manager and what a stop leaves behind. Ports 23000-23999.
 */
public class PassivationTest {

    /** The passivation element with the given trigger values, files under target/<domain>-files. */
    private static String passivation(String domain, long timeoutMs, int count, int memory, double ratio) {
        return "<backup-level>all</backup-level><passivation><file-path>" + files(domain).getAbsolutePath()
            + "</file-path><trigger><timeout>" + timeoutMs + "</timeout><count-threshold>" + count
            + "</count-threshold><memory-threshold>" + memory + "</memory-threshold></trigger><ratio>" + ratio
            + "</ratio><single-folder-file-limit>100</single-folder-file-limit></passivation>";
    }

    private static File files(String domain) {
        return new File("target", domain + "-files");
    }

    /** The passivation folder of the server's application: <file-path>/<domain>/<server>/app. */
    private static File appFolder(String domain, String server) {
        return new File(files(domain), domain + File.separator + server + File.separator + "app");
    }

    /** The passivation files of the server: <app folder>/<dir>/ps_<n>.psf. */
    private static long fileCount(String domain, String server) throws IOException {
        Path dir = appFolder(domain, server).toPath();
        if (!Files.exists(dir)) {
            return 0;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(p -> p.toString().endsWith(".psf")).count();
        }
    }

    private static String log(String domain, String server) throws IOException {
        return new String(Files.readAllBytes(new File("target", domain + "-" + server + ".log").toPath()),
            StandardCharsets.UTF_8);
    }

    private static int count(ServerCluster cluster, String server, String what) throws IOException {
        return Integer.parseInt(cluster.admin(server, "monitor").get(what));
    }

    private static int monitor(ServerCluster cluster, String server, String what) {
        try {
            return count(cluster, server, what);
        } catch (IOException e) {
            return -1;
        }
    }

    /** An idle session goes to a file on scavenge and comes back with its attributes on the next request. */
    @Test
    public void passivateAndActivate() throws Exception {
        String domain = "d8activate";
        try (ServerCluster cluster = new ServerCluster(domain, 23000, 1, "distributed",
            passivation(domain, 300, -1, -1, 0.5))) {
            cluster.start("server1");
            String id = cluster.request("server1", "c", "set=a:1&listen=l").get("session");
            Thread.sleep(600);
            assertEquals("1", cluster.admin("server1", "scavenge").get("passivated"));
            assertEquals(1, fileCount(domain, "server1"));
            assertTrue(log(domain, "server1").contains("session will passivate " + id));

            assertEquals("1", cluster.request("server1", "c", "get=a").get("get"));
            assertEquals(0, count(cluster, "server1", "passivated"));
            assertEquals(0, fileCount(domain, "server1"));
            assertTrue(log(domain, "server1").contains("session did activate " + id));
        }
    }

    /** Creates sessions c0..c(n-1) in turn, each with a=v(i) and the ops given; returns their ids. */
    private static String[] sessions(ServerCluster cluster, String server, int n, String ops) throws IOException {
        String[] ids = new String[n];
        for (int i = 0; i < n; i++) {
            ids[i] = cluster.request(server, "c" + i, "set=a:v" + i + ops).get("session");
        }
        return ids;
    }

    /** Past a threshold one scavenge passivates the least recently used sessions down to the ratio. */
    @Test
    public void thresholds() throws Exception {
        // count: 6 active past the threshold 4 leave 4 * 0.5 = 2 in memory, the two used last
        String domain = "d8count";
        try (ServerCluster cluster = new ServerCluster(domain, 23100, 1, "distributed",
            passivation(domain, -1, 4, -1, 0.5))) {
            cluster.jvmOptions.add("-Djeus.scavenge.period=600"); // only the test's scavenge counts
            cluster.start("server1");
            String[] ids = sessions(cluster, "server1", 6, "&listen=l");
            assertEquals("4", cluster.admin("server1", "scavenge").get("passivated"));
            assertEquals(4, fileCount(domain, "server1"));
            String log = log(domain, "server1");
            for (int i = 0; i < 6; i++) {
                assertEquals(ids[i], i < 4, log.contains("session will passivate " + ids[i]));
            }
            assertEquals("v0", cluster.request("server1", "c0", "get=a").get("get"));
        }
        // memory: 6 sessions counted at 96 bytes each (576) past the threshold 400 are stored, each then counted with
        // its small attribute, until more than 576 - 400 * 0.5 = 376 bytes are stored: 4 of them
        domain = "d8memory";
        try (ServerCluster cluster = new ServerCluster(domain, 23200, 1, "distributed",
            passivation(domain, -1, -1, 400, 0.5))) {
            cluster.jvmOptions.add("-Djeus.scavenge.period=600");
            cluster.start("server1");
            sessions(cluster, "server1", 6, "");
            assertEquals("4", cluster.admin("server1", "scavenge").get("passivated"));
            assertEquals(4, fileCount(domain, "server1"));
            assertEquals("v5", cluster.request("server1", "c5", "get=a").get("get"));
        }
    }

    /**
     * The backup of an idle session goes to a file on the backup server and serves the fail-over from there;
     * later backups still pass the memory threshold with the upgraded session's id gone from the backup station.
     */
    @Test
    public void backupSide() throws Exception {
        String domain = "d8backup";
        try (ServerCluster cluster = new ServerCluster(domain, 23300, 2, "distributed", passivation(domain, 500, -1,
            300, 0.5) + "<failover-strategy>upgrade</failover-strategy><allow-fail-back>false</allow-fail-back>")) {
            cluster.start("server1");
            cluster.start("server2");
            cluster.request("server1", "c", "set=a:1");
            ServerCluster.waitFor("the backup on server2", 10000, () -> monitor(cluster, "server2", "backup") == 1);
            Thread.sleep(800);
            assertEquals("1", cluster.admin("server2", "scavenge").get("passivatedBackup"));
            assertEquals(1, fileCount(domain, "server2"));

            cluster.kill("server1");
            ServerCluster.waitFor("the upgrade on server2", 10000, () -> monitor(cluster, "server2", "all") == 1);
            assertEquals("1", cluster.request("server2", "c", "get=a").get("get"));
            assertEquals(0, fileCount(domain, "server2"));
            assertEquals(0, count(cluster, "server2", "passivatedBackup"));

            // 4 new backups of about 116 counted bytes each pass the memory threshold of 300
            cluster.start("server1");
            ServerCluster.waitFor("server2 backs up to server1", 10000,
                () -> monitor(cluster, "server2", "backup") >= 0 && "server1".equals(cluster.monitor("server2", "backupServer")));
            sessions(cluster, "server1", 4, "");
            ServerCluster.waitFor("4 backups on server2", 10000, () -> monitor(cluster, "server2", "backup") == 4);
            assertTrue(count(cluster, "server2", "passivatedBackup") == 0);
            assertTrue(Integer.parseInt(cluster.admin("server2", "scavenge").get("passivatedBackup")) > 0);
        }
    }

    /**
     * With server1's manager in this JVM (the only one here) and server2 a process: scavenge(timestamp)
     * restarts a dead backup thread, invalidates expired local sessions and drops expired backups;
     * removeTimeExceededSession(N) removes sessions idle longer than N minutes.
     */
    @Test
    public void scavengeDistributed() throws Exception {
        String domain = "d8scavenge";
        try (ServerCluster cluster = new ServerCluster(domain, 23600, 2, "distributed",
            "<backup-level>all</backup-level><failover-strategy>none</failover-strategy>")) {
            System.setProperty("jeus.server.name", "server1");
            System.setProperty("jeus.domain.file", new File("target", domain + "-domain.xml").getPath());
            ServerContext context = JeusEnvironment.currentServerContext();
            JEUSGroupManagementService.getDomainSCFContext();
            JeusDistributedWebSessionManagerProvider provider = new JeusDistributedWebSessionManagerProvider();
            ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServletContext.class}, (proxy, method, args) -> method.getName().equals("getContextPath")
                    ? "/app" : method.getName().equals("getClassLoader") ? getClass().getClassLoader() : null);
            JeusWebSessionManager manager = (JeusWebSessionManager) provider.createSessionManagerFactory()
                .createWebSessionManager("app", provider.createServletContextConfig(new StickyRouter(
                    context.getDomainName(), context.getServerName()), servletContext, new ArrayList<>()),
                    SessionManagerType.DISTRIBUTED);
            manager.start();
            try {
                cluster.start("server2");
                ServerCluster.waitFor("server1 backs up to server2", 10000,
                    () -> "server2".equals(manager.getBackupServerName()));

                // a dead backup thread: the backup waits in the queue until a scavenge starts a new thread
                int stopped = 0;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("distributed-session-backup-thread")) {
                        thread.interrupt();
                        thread.join(5000);
                        stopped += thread.isAlive() ? 0 : 1;
                    }
                }
                assertEquals(1, stopped);
                WebSession kept = session(manager, "a", "1");
                Thread.sleep(500);
                assertEquals(0, count(cluster, "server2", "backup"));
                manager.scavenge(System.currentTimeMillis());
                ServerCluster.waitFor("the backup on server2", 10000, () -> monitor(cluster, "server2", "backup") == 1);

                WebSession expiring = session(manager, "a", "2");
                expiring.setMaxInactiveInterval(1);
                Thread.sleep(1100);
                manager.scavenge(System.currentTimeMillis());
                assertTrue(expiring.isExpired());

                WebSession idle = session(manager, "a", "3");
                ((JeusWebSession) idle).setLastAccessedTime(System.currentTimeMillis() - 61000);
                assertEquals(1, manager.removeTimeExceededSession(1));
                assertTrue(idle.isExpired());
                assertEquals(List.of(kept.getInternalId()), manager.getLocalSessionKeys());

                // server2's session expires in 1 s; its backup here outlives server2 (strategy none)
                cluster.request("server2", "c", "set=a:1&maxinactive=1");
                ServerCluster.waitFor("the backup on server1", 10000, () -> manager.getBackupSessionCount() == 1);
                cluster.kill("server2");
                Thread.sleep(1100);
                assertEquals(1, manager.getBackupSessionCount());
                manager.scavenge(System.currentTimeMillis());
                assertEquals(0, manager.getBackupSessionCount());
            } finally {
                manager.stop();
                JEUSGroupManagementService.shutdown();
            }
        }
    }

    /** A session of the manager with one attribute, updated and left as at the end of a request. */
    private static WebSession session(JeusWebSessionManager manager, String name, String value) throws Exception {
        WebSession session = manager.createSession();
        session.setAttribute(name, value);
        manager.updateSession(session, false);
        session.endAccess();
        return session;
    }

    /**
     * A passivation file that cannot be written (a file stands where its folder goes) leaves the session and its
     * backup in memory: nothing counts as passivated, and the backup upgraded after a fail-over keeps its attribute.
     */
    @Test
    public void failedStoreKeepsTheSessionInMemory() throws Exception {
        String domain = "d8nostore";
        try (ServerCluster cluster = new ServerCluster(domain, 23400, 2, "distributed", passivation(domain, 300, -1, -1,
            0.5) + "<failover-strategy>upgrade</failover-strategy><allow-fail-back>false</allow-fail-back>")) {
            cluster.start("server1");
            cluster.start("server2");
            cluster.request("server1", "c", "set=a:1");
            ServerCluster.waitFor("the backup on server2", 10000, () -> monitor(cluster, "server2", "backup") == 1);
            for (String server : List.of("server1", "server2")) {
                File folder = appFolder(domain, server);
                folder.mkdirs();
                Files.write(new File(folder, "1").toPath(), new byte[0]);
            }
            Thread.sleep(600);
            assertEquals("0", cluster.admin("server1", "scavenge").get("passivated"));
            assertEquals("0", cluster.admin("server2", "scavenge").get("passivatedBackup"));

            cluster.kill("server1");
            ServerCluster.waitFor("the upgrade on server2", 10000, () -> monitor(cluster, "server2", "all") == 1);
            assertEquals("1", cluster.request("server2", "c", "get=a").get("get"));
        }
    }

    /** A stop in order leaves no passivation file of the sessions it dropped. */
    @Test
    public void stopLeavesNoFiles() throws Exception {
        String domain = "d8stop";
        try (ServerCluster cluster = new ServerCluster(domain, 23900, 1, "distributed",
            passivation(domain, 300, -1, -1, 0.5))) {
            cluster.start("server1");
            sessions(cluster, "server1", 2, "");
            Thread.sleep(600);
            assertEquals("2", cluster.admin("server1", "scavenge").get("passivated"));
            assertEquals(2, fileCount(domain, "server1"));
            cluster.stop("server1");
            assertEquals(0, fileCount(domain, "server1"));
        }
    }
}
