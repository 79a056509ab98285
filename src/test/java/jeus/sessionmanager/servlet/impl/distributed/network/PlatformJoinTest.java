/*
 * Runs real server processes through ServerCluster and checks them three ways: packets sent by a
 * transceiver built in this JVM to a server's transport listener, the backup server each server
 * reports through /admin/monitor as a second server joins and is then killed, and plain request
 * handling under the stand-alone session-cluster type. Each test opens its own domain with a
 * distinct port base inside try-with-resources, so close kills every server still running even
 * when an assertion fails. Server replies are key=value lines read into maps, and each HTTP client
 * is known by the name that keys its cookie.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jeus.sessionmanager.servlet.impl.distributed.ServerCluster;
import jeus.sessionmanager.servlet.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.util.ByteArray;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import org.junit.Test;

/** The platform stand-ins joined with the session manager's own code, on real server processes. */
public class PlatformJoinTest {

    /**
     * A transceiver in this JVM sends packets to a server's transport listener; the server's connection listener and
     * packet handler answer PING and FIND_SESSION from its session manager. The Integer property defaults also let
     * the server start and answer a lookup miss (full search off).
     */
    @Test
    public void transceiverPacketsReachTheServersHandler() throws Exception {
        // Port base 25000 with one server puts server1's transport listener on 25100, the address
        // connected to below, and its HTTP port on 25180.
        try (ServerCluster cluster = new ServerCluster("d4transceiver", 25000, 1, "distributed",
            "<failover-strategy>upgrade</failover-strategy>")) {
            // Added before start, because start copies jvmOptions only into the command lines of
            // processes started afterwards.
            cluster.jvmOptions.add("-Djeus.scavenge.period=600");
            cluster.start("server1");
            // Client "e" makes a session with maxinactive=1, and only its id is kept, for the
            // backup-copy lookup after the 1.1-second sleep.
            String expiring = cluster.request("server1", "e", "set=k:old&maxinactive=1").get("session");
            Map<String, String> created = cluster.request("server1", "a", "set=k:value-4711");
            assertEquals("ok", created.get("set"));
            // A session id is the internal id followed by a routing suffix from the first '.', so
            // "abc.xyz" gives "abc", the key the packet handler looks sessions up by.
            String internalId = created.get("session").substring(0, created.get("session").indexOf('.'));

            // Only the connect and read timeouts are set, matching the 2000 and 4000 ms that
            // ServerCluster writes into the domain file.
            SessionClusterConfigType configType = new SessionClusterConfigType();
            configType.setConnectTimeout(2000L);
            configType.setReadTimeout(4000L);
            TransportSessionTransceiver transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(
                "d4transceiver", DistributedSessionManagerConfigImpl.createSessionDescriptor("tester", configType));
            // Connects straight to server1's transport port (25000 + 100 * 1); a null transport
            // means the listener was not reached.
            JEUSClientTransport transport = transceiver.connectToTarget(new InetSocketAddress("127.0.0.1", 25100));
            assertNotNull("connected to server1's listener", transport);
            try {
                // One packet names the deployed application "app" and one names an unknown
                // manager, and the two get different reply opcodes, so the handler answers
                // according to the manager named.
                assertEquals(65541, transceiver.sendPacket(transport, SessionPacket.makeSessionPacket(5, "app")).getOpcode());
                SessionPacket unknownManager = SessionPacket.makeSessionPacket(5, "nosuchapp");
                assertEquals(131077, transceiver.sendPacket(transport, unknownManager).getOpcode());

                // The packet carries the internal id as its content; decoding with ISO-8859-1 maps
                // every byte to one char, so the id and the attribute value can be found as
                // substrings of the serialized session.
                SessionPacket found = transceiver.sendPacket(transport,
                    SessionPacket.makeSessionPacket(257, "app", new ByteArray(internalId.getBytes())));
                assertEquals(65793, found.getOpcode());
                StringBuilder contents = new StringBuilder();
                for (ByteArray bytes : found.getContentsList()) {
                    contents.append(new String(bytes.getArray(), StandardCharsets.ISO_8859_1));
                }
                assertTrue("the reply carries the session", contents.indexOf(internalId) >= 0);
                assertTrue("the reply carries its attribute", contents.indexOf("value-4711") >= 0);
                // An unknown id still gets the same reply opcode; the miss shows only as null or
                // empty contents.
                SessionPacket missing = transceiver.sendPacket(transport,
                    SessionPacket.makeSessionPacket(257, "app", new ByteArray("nosuchsession".getBytes())));
                assertEquals(65793, missing.getOpcode());
                assertTrue(missing.getContentsList() == null || missing.getContentsList().isEmpty());

                // asked for as a backup copy (flag 4), an expired session is not served
                Thread.sleep(1100);
                // As in the first lookup, only the internal id part of the expiring session's id
                // is sent.
                SessionPacket backupCopy = SessionPacket.makeSessionPacket(257, "app",
                    new ByteArray(expiring.substring(0, expiring.indexOf('.')).getBytes()));
                backupCopy.setFlag(4);
                SessionPacket expired = transceiver.sendPacket(transport, backupCopy);
                assertEquals(65793, expired.getOpcode());
                assertTrue(expired.getContentsList() == null || expired.getContentsList().isEmpty());
            } finally {
                // Stopped in finally so the connection closes even when an assertion above fails.
                transport.stop();
            }

            // The cookie keeps server1's real suffix (everything from the '.') but carries an
            // unknown internal id, so the HTTP path hits a lookup miss and must answer "null"
            // instead of failing.
            cluster.cookies.put("b", "nosuchsession" + created.get("session").substring(internalId.length()));
            assertEquals("null", cluster.request("server1", "b", "get=k").get("get"));
        }
    }

    /** The group service reports server2's join to server1 and, only after the fail-over delay, its failure. */
    @Test
    public void membershipJoinAndFailureRebuildTheBackupTable() throws Exception {
        // Two servers, with transport ports 25400 and 25500; the config passes a fail-over delay
        // of 3, which the timing check below relies on.
        try (ServerCluster cluster = new ServerCluster("d4membership", 25300, 2, "distributed",
            "<failover-delay>3</failover-delay>")) {
            cluster.start("server1");
            // Alone in the group, server1 reports its backup server as the text "null".
            assertEquals("null", cluster.admin("server1", "monitor").get("backupServer"));
            cluster.start("server2");
            // Polled every 200 ms through the local monitor helper, so an unreachable server1
            // fails the test instead of looking like a change.
            ServerCluster.waitFor("server1 backs up on server2", 15000,
                () -> "server2".equals(monitor(cluster, "server1").get("backupServer")));
            assertTrue(cluster.admin("server1", "monitor").get("backupTable").contains("server2"));
            // With two members, each one backs up on the other.
            assertEquals("server1", cluster.admin("server2", "monitor").get("backupServer"));

            // Killed without its shutdown hook, so server2 never leaves the group in order and
            // server1 must learn of it as a failure.
            cluster.kill("server2");
            long killed = System.currentTimeMillis();
            // Read straight after the kill, while the fail-over delay still holds server2 in
            // place.
            assertEquals("kept during the fail-over delay", "server2", monitor(cluster, "server1").get("backupServer"));
            ServerCluster.waitFor("server1 drops server2", 15000,
                () -> !"server2".equals(monitor(cluster, "server1").get("backupServer")));
            // At least 2500 ms must pass between the kill and the change, a margin below the
            // 3-second delay.
            assertTrue("dropped after the delay", System.currentTimeMillis() - killed >= 2500);
            assertFalse(cluster.admin("server1", "monitor").get("backupTable").contains("server2"));
        }
    }

    /** The stand-alone type serves the same requests on one server: create with an attribute, read, invalidate. */
    @Test
    public void standAloneServesOneServer() throws Exception {
        // An empty config with the stand-alone type; port base 25700 puts server1's HTTP port on
        // 25880.
        try (ServerCluster cluster = new ServerCluster("d4standalone", 25700, 1, "stand-alone", "")) {
            cluster.start("server1");
            Map<String, String> created = cluster.request("server1", "a", "set=k:v1");
            assertEquals("ok", created.get("set"));
            // The session field of the reply equals the stored cookie, so the JSESSIONID value is
            // the full session id.
            assertEquals(created.get("session"), cluster.cookies.get("a"));
            Map<String, String> read = cluster.request("server1", "a", "get=k");
            assertEquals("v1", read.get("get"));
            assertEquals(created.get("session"), read.get("session"));
            assertEquals("1", cluster.admin("server1", "monitor").get("active"));

            assertEquals("ok", cluster.request("server1", "a", "invalidate").get("invalidate"));
            assertEquals("null", cluster.request("server1", "a", "get=k").get("get"));
            // After the invalidate, "all" must fall to 0, where "active" was 1 before.
            assertEquals("0", cluster.admin("server1", "monitor").get("all"));
        }
    }

    /**
     * Unlike ServerCluster.monitor, which returns null on IOException, this turns the failure into
     * an AssertionError; otherwise the poll for "server1 drops server2" would pass as soon as
     * server1 stopped answering.
     */
    private static Map<String, String> monitor(ServerCluster cluster, String server) {
        try {
            return cluster.admin(server, "monitor");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
