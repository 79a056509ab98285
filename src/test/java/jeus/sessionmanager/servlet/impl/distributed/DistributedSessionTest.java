/*
 * Drives three-server clusters through HTTP requests and admin monitor calls. The tests check how
 * distributed sessions are backed up, read and changed through a server other than their primary,
 * invalidated, given a new id, and found by full search after a failure or a misrouted cookie.
 * Each cluster test builds its cluster with cluster(), which also waits for the backup ring, and
 * closes it with try-with-resources. Checks poll monitor counts through waitFor, because backups
 * reach their server asynchronously. One test instead runs a single session object against an
 * attribute listener, with no server.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.junit.Test;

import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * Sessions across two or three server processes: backup, routed reads, updates, invalidation, id change and
 * the full search. With three servers the backup table is the ring server1 -> server2 -> server3 -> server1.
 */
public class DistributedSessionTest {
    /**
     * Order matters: waitBackups pairs the i-th count with the i-th name here.
     */
    private static final List<String> SERVERS = List.of("server1", "server2", "server3");
    private static final String UPGRADE = "<failover-strategy>upgrade</failover-strategy><allow-fail-back>false</allow-fail-back>";

    private static ServerCluster cluster(String domain, int portBase, String config) throws Exception {
        ServerCluster cluster = new ServerCluster(domain, portBase, 3, "distributed", config);
        for (String server : SERVERS) {
            cluster.start(server);
        }
        // A cluster is handed out only once each server backs up to the next one in the ring, so
        // tests may assume server1's copies sit on server2.
        ServerCluster.waitFor("the backup ring", 10000, () ->
            "server2".equals(cluster.monitor("server1", "backupServer")) && "server3".equals(cluster.monitor("server2", "backupServer"))
                && "server1".equals(cluster.monitor("server3", "backupServer")));
        return cluster;
    }

    private static int count(ServerCluster cluster, String server, String what) {
        try {
            return Integer.parseInt(cluster.admin(server, "monitor").get(what));
        } catch (Exception e) {
            // A failed or unparsable monitor call counts as -1, which matches no expected count,
            // so waitFor keeps polling instead of failing.
            return -1;
        }
    }

    /** Waits until the servers' backup counts are the given ones (server1, server2, server3, ...). */
    private static void waitBackups(ServerCluster cluster, int... counts) throws InterruptedException {
        for (int i = 0; i < counts.length; i++) {
            String server = SERVERS.get(i);
            int expected = counts[i];
            ServerCluster.waitFor(server + " holds " + expected + " backups", 5000,
                () -> count(cluster, server, "backup") == expected);
        }
    }

    /** The value of attribute name that the server finds for the session of cookie id, "null" if none. */
    private static String get(ServerCluster cluster, String server, String id, String name) throws Exception {
        // Uses its own client name, probe, so the lookup leaves the u client's cookie as the test
        // set it.
        cluster.cookies.put("probe", id);
        return cluster.request(server, "probe", "get=" + name).get("get");
    }

    private static void assertFoundEverywhere(ServerCluster cluster, String id, String value) throws Exception {
        for (String server : SERVERS) {
            assertEquals(server + " finds " + id, value, get(cluster, server, id, "a"));
        }
    }

    private static void assertGone(ServerCluster cluster, String id) throws Exception {
        for (String server : SERVERS) {
            assertEquals(server + " finds no " + id, "null", get(cluster, server, id, "a"));
        }
    }

    @Test(timeout = 60000)
    public void backupOnTheServerOfTheTableAndReadFromItAfterTheFailure() throws Exception {
        try (ServerCluster c = cluster("d6backup", 21000, "<backup-level>access</backup-level>" + UPGRADE)) {
            String id = c.request("server1", "u", "set=a:1&set=b:2&set=c:4").get("session");
            // Only server2, server1's backup in the ring, holds a copy.
            waitBackups(c, 0, 1, 0);
            c.request("server1", "u", "set=b:3");
            c.request("server1", "u", "get=a"); // access-only backup of a, merged into the backup of the session
            c.request("server1", "u", "remove=c"); // access-only backup of a removal
            Thread.sleep(500);
            // Still one copy on server2 after the update, the access and the removal: they change
            // the session's one backup rather than add copies.
            waitBackups(c, 0, 1, 0);

            c.kill("server1");
            // With server1 gone the ring is server2 -> server3 -> server2, so the test waits until
            // server3 has switched.
            ServerCluster.waitFor("server3 backs up on server2", 15000, () -> "server2".equals(c.monitor("server3", "backupServer")));
            // server1's backup server is found through the previous backups; the cookie then names it
            Map<String, String> reply = c.request("server3", "u", "get=a");
            assertEquals("1", reply.get("get"));
            // The reply names a new cookie that routes the same internal id to server2, the old
            // backup.
            assertEquals(new StickyRouter("d6backup", "server2").augment(id), reply.get("rerouted"));
            assertEquals("3", c.request("server3", "u", "get=b").get("get"));
            // The removal of c reached the backup too, so the read finds no value.
            assertEquals("null", c.request("server3", "u", "get=c").get("get"));
        }
    }

    /** Replacing an attribute of a distributed session reports the value it replaced. */
    @Test
    public void replacedAttributeReportsTheOldValue() {
        List<String> events = new ArrayList<>();
        HttpSessionAttributeListener listener = new HttpSessionAttributeListener() {
            @Override
            public void attributeReplaced(HttpSessionBindingEvent event) {
                // attributeReplaced gets the old value, so the second setAttribute of a records
                // a=1; the first set adds the attribute and fires nothing here.
                events.add(event.getName() + "=" + event.getValue());
            }
        };
        JeusDistributableWebSession session = new JeusDistributableWebSession(new JeusDistributedWebSessionManagerProvider()
            .createServletContextConfig(new StickyRouter("d6replace", "server1"), null, List.of(listener)));
        session.setAttribute("a", "1");
        session.setAttribute("a", "2");
        assertEquals(List.of("a=1"), events);
        assertEquals("2", session.getAttribute("a"));
    }

    @Test(timeout = 60000)
    public void readAndUpdateThroughAnotherServer() throws Exception {
        try (ServerCluster c = cluster("d6update", 21100, "<backup-level>set</backup-level>" + UPGRADE)) {
            String id = c.request("server1", "u", "set=a:1").get("session");
            assertEquals("1", get(c, "server1", id, "a"));
            Map<String, String> reply = c.request("server2", "u", "get=a");
            assertEquals("1", reply.get("get"));
            assertEquals("null", reply.get("rerouted")); // the cookie already names the primary
            assertEquals(id, reply.get("session"));

            c.request("server2", "u", "set=a:2");
            // The update sent through server2 reaches the primary, so every server reads 2.
            assertFoundEverywhere(c, id, "2");
            c.request("server3", "u", "set=a:3");
            assertEquals("3", get(c, "server1", id, "a"));
            // Updates made through server2 and server3 still leave one backup, on server2.
            waitBackups(c, 0, 1, 0);

            // the primary's backup follows the updates received from the other servers
            c.kill("server1");
            ServerCluster.waitFor("server3 backs up on server2", 15000, () -> "server2".equals(c.monitor("server3", "backupServer")));
            assertEquals("3", get(c, "server3", id, "a"));
        }
    }

    @Test(timeout = 60000)
    public void invalidatedOnEitherServerIsFoundNowhere() throws Exception {
        try (ServerCluster c = cluster("d6invalid", 21200, "<backup-level>all</backup-level>" + UPGRADE)) {
            for (String invalidating : List.of("server1", "server2")) {
                // Dropping the cookie makes the next request create a fresh session in each round.
                c.cookies.remove("u");
                String id = c.request("server1", "u", "set=a:1").get("session");
                assertFoundEverywhere(c, id, "1");
                waitBackups(c, 0, 1, 0);
                // Puts the id back for the u client, so the invalidate request on either server
                // names this session.
                c.cookies.put("u", id);
                assertEquals("ok", c.request(invalidating, "u", "invalidate").get("invalidate"));
                assertGone(c, id);
                // The invalidation also takes the backup copy away from server2, and server1 keeps
                // no session at all.
                waitBackups(c, 0, 0, 0);
                assertEquals(0, count(c, "server1", "all"));
            }
        }
    }

    @Test(timeout = 60000)
    public void changedIdFindsTheSessionAndTheOldIdNone() throws Exception {
        try (ServerCluster c = cluster("d6chid", 21300, "<backup-level>all</backup-level>" + UPGRADE)) {
            String id = c.request("server1", "u", "set=a:1").get("session");
            waitBackups(c, 0, 1, 0);
            for (String changing : List.of("server1", "server2", "server1", "server3")) {
                // The cookie is reset to the current id before each change, including changes made
                // on servers that are not the primary.
                c.cookies.put("u", id);
                Map<String, String> reply = c.request(changing, "u", "changeid");
                String newId = reply.get("session");
                assertEquals("id change on " + changing, newId, reply.get("changeid"));
                // The new id stays routed to server1, the primary, whichever server changed it:
                // augment leaves it unchanged.
                assertEquals(new StickyRouter("d6chid", "server1").augment(newId), newId);
                assertFoundEverywhere(c, newId, "1");
                assertGone(c, id);
                waitBackups(c, 0, 1, 0);
                // server1's monitor lists internal ids; after each change the list holds only the
                // new one, printed as a one-element list.
                assertEquals(List.of(new StickyRouter("d6chid", "server1").strip(newId)).toString(),
                    c.admin("server1", "monitor").get("keys"));
                id = newId;
            }
        }
    }

    @Test(timeout = 60000)
    public void fullSearchFindsASessionTheCookieDoesNotRouteTo() throws Exception {
        try (ServerCluster c = cluster("d6full", 21400, "<backup-level>all</backup-level>" + UPGRADE
                + "<property key=\"jeus.sessionmanager.distributed.fullsearch.timeout\" value=\"2000\"/>")) {
            String id = c.request("server1", "u", "set=a:1").get("session");
            waitBackups(c, 0, 1, 0);
            // The cookie keeps server1's internal id but routes to server3, which holds neither
            // the session nor its backup.
            c.cookies.put("u", new StickyRouter("d6full", "server3").augment(id));
            Map<String, String> reply = c.request("server2", "u", "get=a");
            assertEquals("1", reply.get("get"));
            // The reply reroutes the client to the id routed to server1, where the session lives.
            assertEquals(id, reply.get("rerouted"));
            assertFoundEverywhere(c, id, "1");
            // The search leaves the one backup on server2 in place.
            waitBackups(c, 0, 1, 0);
        }
    }
}
