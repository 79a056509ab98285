/*
 * Checks backup and fail-over of distributed sessions on separate server processes, which each
 * test starts, kills or stops through a ServerCluster. Clients c0, c1, ... create sessions through
 * createSessions, and the test keeps a copy of their cookies. It then changes the cluster, waits
 * on the monitor counters all, backup and backupServer, and reads each attribute back with the
 * saved cookies through assertFound. Which server backs up server1 is read from the monitor, and
 * third gives the remaining server of three, so the checks hold whichever ring the servers formed.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jeus.server.host.ServerHost;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.impl.JeusDistributedSessionManagerFactory;
import jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider;

/**
 * Dump backup to a joining server, fail-over (upgrade and none), a stop in order and fail-back to the returning
 * server, on real server processes. Server i's backup is taken from its own monitor, not guessed.
 */
public class FailOverTest {
    /**
     * Full backups with upgrade and fail-back; some tests add a restart-delay, and one passes its
     * own strategy string.
     */
    private static final String UPGRADE = "<backup-level>all</backup-level>"
        + "<failover-strategy>upgrade</failover-strategy><allow-fail-back>true</allow-fail-back>";

    /** The host with a session timeout in seconds (args[2]) set on its manager after start. */
    public static class ShortTimeoutHost {
        public static void main(String[] args) throws Exception {
            // The host starts first; the manager for app is then fetched from the distributed
            // factory and given the timeout in seconds.
            ServerHost.main(args);
            JeusDistributedSessionManagerFactory factory = (JeusDistributedSessionManagerFactory)
                new JeusDistributedWebSessionManagerProvider().createSessionManagerFactory();
            ((JeusWebSessionManager) factory.createObject("app", null)).setMaxInactiveInterval(Integer.parseInt(args[2]));
        }
    }

    /** Makes sessions of clients c0..c(n-1) on the server, each with a=v(i); returns their cookies. */
    private static Map<String, String> createSessions(ServerCluster cluster, String server, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            cluster.request(server, "c" + i, "set=a:v" + i);
        }
        // A copy, so later requests that change the cluster's cookies do not alter the returned
        // map.
        return new HashMap<>(cluster.cookies);
    }

    /** Each client, with its old cookie, reads its attribute on the server. */
    private static void assertFound(ServerCluster cluster, Map<String, String> oldCookies, String server, int n)
        throws Exception {
        for (int i = 0; i < n; i++) {
            // Each saved cookie is put back before the request, so the read tests the cookie
            // issued on the original server, not one a later reply replaced.
            cluster.cookies.put("c" + i, oldCookies.get("c" + i));
            assertEquals("v" + i, cluster.request(server, "c" + i, "get=a").get("get"));
        }
    }

    /** Starts server1..3, makes 3 sessions on server1 and waits until its backup has them; returns the backup. */
    private static String threeServersWithSessions(ServerCluster cluster) throws Exception {
        cluster.start("server1");
        cluster.start("server2");
        cluster.start("server3");
        // The set of the three backup names holds all three servers only when each server is named
        // as a backup exactly once.
        ServerCluster.waitFor("the backups form a ring of 3", 15000, () -> new HashSet<>(Arrays.asList(
            cluster.monitor("server1", "backupServer"), cluster.monitor("server2", "backupServer"),
            cluster.monitor("server3", "backupServer"))).containsAll(List.of("server1", "server2", "server3")));
        createSessions(cluster, "server1", 3);
        String backup = cluster.monitor("server1", "backupServer");
        // The sessions are created before the wait, so the count of 3 shows that every one of them
        // reached the backup.
        ServerCluster.waitFor(backup + " backs up the sessions", 15000, () -> "3".equals(cluster.monitor(backup, "backup")));
        return backup;
    }

    private static String third(String backup) {
        // Given a backup of server2 or server3, returns the one server left.
        return backup.equals("server2") ? "server3" : "server2";
    }

    @Test
    public void joiningServerAndNewBackupReceiveDumpBackup() throws Exception {
        try (ServerCluster cluster = new ServerCluster("d7dump", 22000, 3, "distributed", UPGRADE)) {
            cluster.start("server1");
            createSessions(cluster, "server1", 3);
            // With server1 alone there is no other server to hold a copy.
            assertEquals("0", cluster.monitor("server1", "backup"));
            cluster.start("server2");
            ServerCluster.waitFor("server2 backs up the sessions of server1", 15000,
                () -> "3".equals(cluster.monitor("server2", "backup")));
            cluster.request("server2", "d0", "set=a:w0");
            cluster.request("server2", "d1", "set=a:w1");
            ServerCluster.waitFor("server1 backs up the sessions of server2", 15000,
                () -> "2".equals(cluster.monitor("server1", "backup")));
            // server3 joins: the server whose backup it becomes in the rebuilt table dumps its sessions to it
            cluster.start("server3");
            ServerCluster.waitFor("a backup moves to server3", 15000, () -> "server3".equals(
                cluster.monitor("server1", "backupServer")) || "server3".equals(cluster.monitor("server2", "backupServer")));
            // server3 takes either server1's 3 sessions or server2's 2, depending on which backup
            // the rebuilt table moved.
            String expected = "server3".equals(cluster.monitor("server1", "backupServer")) ? "3" : "2";
            ServerCluster.waitFor("server3 backs up " + expected + " sessions", 15000,
                () -> expected.equals(cluster.monitor("server3", "backup")));
        }
    }

    @Test
    public void killedPrimaryIsUpgradedOnItsBackup() throws Exception {
        try (ServerCluster cluster = new ServerCluster("d7up", 22300, 3, "distributed", UPGRADE)) {
            String backup = threeServersWithSessions(cluster);
            Map<String, String> cookies = new HashMap<>(cluster.cookies);
            // other becomes the backup's own backup once server1 is gone.
            String other = third(backup);
            cluster.kill("server1");
            // all counts the sessions the backup now holds as primary; 3 means each backup copy
            // was upgraded.
            ServerCluster.waitFor(backup + " upgrades the sessions", 15000, () -> "3".equals(cluster.monitor(backup, "all")));
            // upgraded sessions are backed up again on the backup's own backup
            ServerCluster.waitFor("they are backed up on " + other, 15000, () -> "3".equals(cluster.monitor(other, "backup")));
            // Reads go through other, with saved cookies that still route to server1.
            assertFound(cluster, cookies, other, 3);
        }
    }

    @Test
    public void withoutUpgradeBackupsAreKeptAndFoundByFullSearch() throws Exception {
        try (ServerCluster cluster = new ServerCluster("d7none", 22600, 3, "distributed", "<backup-level>all</backup-level>"
            + "<failover-strategy>none</failover-strategy><property key=\"jeus.sessionmanager.distributed.fullsearch.timeout\""
            + " value=\"3000\"/>")) {
            String backup = threeServersWithSessions(cluster);
            Map<String, String> cookies = new HashMap<>(cluster.cookies);
            String other = third(backup);
            cluster.kill("server1");
            ServerCluster.waitFor("the table is rebuilt without server1", 15000,
                () -> other.equals(cluster.monitor(backup, "backupServer")));
            // With strategy none the backup keeps the copies as backups and upgrades none of them.
            assertEquals("0", cluster.monitor(backup, "all"));
            assertEquals("3", cluster.monitor(backup, "backup"));
            // the full search takes each backup copy away from the backup server
            assertFound(cluster, cookies, other, 3);
            assertEquals("0", cluster.monitor(backup, "backup"));
        }
    }

    @Test
    public void stoppedPrimaryIsUpgradedAfterTheRestartDelay() throws Exception {
        try (ServerCluster cluster = new ServerCluster("d7stop", 22900, 3, "distributed",
            UPGRADE + "<restart-delay>3</restart-delay>")) {
            String backup = threeServersWithSessions(cluster);
            Map<String, String> cookies = new HashMap<>(cluster.cookies);
            cluster.stop("server1");
            Thread.sleep(1500);
            // a stop waits for the restart delay (3 s), not the fail-over delay (1 s)
            assertEquals("0", cluster.monitor(backup, "all"));
            ServerCluster.waitFor(backup + " upgrades the sessions", 15000, () -> "3".equals(cluster.monitor(backup, "all")));
            assertFound(cluster, cookies, third(backup), 3);
        }
    }

    @Test
    public void usedUpgradedSessionsFailBackToTheReturningServer() throws Exception {
        try (ServerCluster cluster = new ServerCluster("d7back", 22200, 2, "distributed", UPGRADE)) {
            cluster.start("server1");
            cluster.start("server2");
            // With only two servers, server2 is server1's backup and takes over alone.
            Map<String, String> cookies = createSessions(cluster, "server1", 3);
            ServerCluster.waitFor("server2 backs up the sessions", 15000, () -> "3".equals(cluster.monitor("server2", "backup")));
            cluster.kill("server1");
            ServerCluster.waitFor("server2 upgrades the sessions", 15000, () -> "3".equals(cluster.monitor("server2", "all")));
            // used on server2 after the upgrade
            assertFound(cluster, cookies, "server2", 3);
            cluster.start("server1");
            // Fail-back is on, so the returning server1 takes the sessions back and server2 keeps
            // none as primary.
            ServerCluster.waitFor("server1 gets its sessions back", 15000, () -> "3".equals(cluster.monitor("server1", "all")));
            assertEquals("0", cluster.monitor("server2", "all"));
            // The saved cookies, routed to server1, work there again.
            assertFound(cluster, cookies, "server1", 3);
        }
    }

    @Test
    public void expiredBackupDoesNotStopTheUpgrade() throws Exception {
        try (ServerCluster cluster = new ServerCluster("d7exp", 22100, 2, "distributed", UPGRADE)) {
            // server1 runs ShortTimeoutHost, with a session timeout of 1 s.
            cluster.start("server1", ShortTimeoutHost.class.getName(), "1");
            cluster.start("server2");
            Thread.sleep(500);
            createSessions(cluster, "server1", 1);
            ServerCluster.waitFor("server2 backs up the session", 5000, () -> "1".equals(cluster.monitor("server2", "backup")));
            // killed before the session expires (1 s); the upgrade comes after it has
            cluster.kill("server1");
            ServerCluster.waitFor("server2 rebuilds its table without server1", 15000,
                () -> "null".equals(cluster.monitor("server2", "backupServer")));
            // The expired backup is not upgraded, yet the rebuild finishes: server2 holds no
            // session as primary.
            assertEquals("0", cluster.monitor("server2", "all"));
        }
    }
}
