package jeus.sessionmanager.servlet.service.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.ServerCluster;
import jeus.sessionmanager.servlet.service.JeusLoginManagerService;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.util.ByteArray;
import jeus.util.LicenseException;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * Duplicate-login prevention. The login-manager service is refused by the licence; behind that check the test
 * servers (LoginManagerTestServer) start the login managers as the service would. Port bases differ by 10 or more
 * (never 20 or 80) so the servers of the tests never share a port.
 */
public class LoginManagerTest {
    private static final String SERVER = LoginManagerTestServer.class.getName();
    private static final String LM = "<jeus-login-manager><primary>server1</primary><secondary>server2</secondary></jeus-login-manager>";

    @Test(timeout = 60000)
    public void licenceRefusesTheServiceAndLoginFindsNoManager() throws Exception {
        JeusLoginManagerService service = JeusLoginManagerService.getInstance();
        try {
            service.startService();
            fail("the licence should refuse the login manager");
        } catch (LicenseException e) {
            assertEquals(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Default.ERRORLicenseDoesNotSupport_9000),
                e.getMessage());
        }
        assertFalse(service.isStarted());

        try (ServerCluster cluster = cluster("d9refuse", 24000, 1)) {
            cluster.start("server1");
            Map<String, String> reply = cluster.request("server1", "a", "set=user:u&login=u&get=user");
            assertEquals("false", reply.get("login"));
            assertEquals("null", reply.get("get"));
        }
    }

    @Test(timeout = 60000)
    public void loginAndLogoutRegisterAndRemoveTheUser() throws Exception {
        try (ServerCluster cluster = cluster("d9login", 24010, 2)) {
            cluster.start("server1", SERVER);
            cluster.start("server2");
            formed("d9login", 2);
            // remote login (512) from server2, whose own login manager the licence refused
            Map<String, String> reply = cluster.request("server2", "a", "login=u");
            assertEquals("true", reply.get("login"));
            assertTrue(reply.get("session").startsWith(lm(24010, "server1", "u")));
            // local login on server1
            assertEquals("true", cluster.request("server1", "b", "login=v").get("login"));
            assertTrue(cluster.cookies.get("b").startsWith(lm(24010, "server1", "v")));
            // remote logout (513)
            assertEquals("true", cluster.request("server2", "a", "logout=u").get("logout"));
            assertEquals("null", lm(24010, "server1", "u"));
            assertEquals("true", cluster.request("server1", "b", "logout=v").get("logout"));
            assertEquals("null", lm(24010, "server1", "v"));
            // the backups (516) to server2, which has no login manager, are reported as failed
            ServerCluster.waitFor("backup failure logged", 10000, () -> log("d9login", "server1").contains(
                "Sending the backup login information to server2 failed"));
        }
    }

    @Test(timeout = 60000)
    public void duplicateLoginInvalidatesTheEarlierSessionWhereverItIs() throws Exception {
        try (ServerCluster cluster = cluster("d9dup", 24040, 3)) {
            cluster.start("server1", SERVER);
            cluster.start("server2", SERVER);
            cluster.start("server3", SERVER);
            formed("d9dup", 3);
            assertEquals("true", cluster.request("server3", "a", "set=x:1&login=u").get("login"));
            String a = lm(24040, "server1", "u");
            assertEquals("true", cluster.request("server2", "b", "login=u").get("login"));
            assertTrue(cluster.cookies.get("b").startsWith(lm(24040, "server1", "u")));
            // the login manager's SCF message (4098) makes server3 destroy the earlier session
            gone(cluster, "server3", a);
            assertEquals("null", cluster.request("server3", "a", "get=x").get("get"));
        }
    }

    @Test(timeout = 60000)
    public void otherStrategiesRejectOrAllowTheSecondLogin() throws Exception {
        // prevent later login, on both login-manager servers; the second login is made remotely (512)
        try (ServerCluster cluster = cluster("d9later", 24050, 2)) {
            cluster.start("server1", SERVER, String.valueOf(JeusLoginManager.STRATEGY_PREVENT_LATER_LOGIN));
            cluster.start("server2", SERVER, String.valueOf(JeusLoginManager.STRATEGY_PREVENT_LATER_LOGIN));
            formed("d9later", 2);
            assertEquals("true", cluster.request("server2", "a", "set=x:1&login=u").get("login"));
            String a = lm(24050, "server1", "u");
            ServerCluster.waitFor("the login is backed up", 10000, () -> a.equals(lm(24050, "server2", "u")));
            Map<String, String> reply = cluster.request("server2", "b", "set=user:u&login=u&get=user");
            assertEquals("false", reply.get("login"));
            assertEquals("null", reply.get("get"));
            assertEquals(a, lm(24050, "server1", "u"));
            assertEquals("1", cluster.request("server2", "a", "get=x").get("get"));
        }
        // allow duplicate login: the later session becomes the user's, the earlier one is kept
        JeusLoginManager manager = new JeusLoginManager(null, JeusLoginManager.STRATEGY_ALLOW_DUPLICATE_LOGIN);
        manager.initStrategy();
        assertNull(manager.login("app", "u", "A"));
        assertNull(manager.login("app", "u", "B"));
        assertEquals("B", manager.getSessionId("app", "u"));
        manager.updateLoginInfo(new Vector<>(List.of(new LoginInformation("app", "u", "C"))));
        assertEquals("C", manager.getSessionId("app", "u"));
    }

    @Test(timeout = 60000)
    public void secondaryKeepsTheLoginsAndTakesOver() throws Exception {
        try (ServerCluster cluster = cluster("d9takeover", 24025, 2)) {
            cluster.start("server1", SERVER);
            cluster.start("server2", SERVER);
            formed("d9takeover", 2);
            assertEquals("true", cluster.request("server2", "a", "set=x:1&login=u").get("login"));
            String a = lm(24025, "server1", "u");
            assertTrue(cluster.cookies.get("a").startsWith(a));
            // LOGIN_INFO_BACKUP (516) to the secondary
            ServerCluster.waitFor("the login is backed up", 10000, () -> a.equals(lm(24025, "server2", "u")));
            cluster.kill("server1");
            // the request to the dead primary fails, the secondary takes over and invalidates the earlier session
            assertEquals("true", cluster.request("server2", "b", "login=u").get("login"));
            assertTrue(cluster.cookies.get("b").startsWith(lm(24025, "server2", "u")));
            gone(cluster, "server2", a);
        }
    }

    /** A login entry over the backup body limit on its own is dropped, not left at the head of the batch. */
    @Test(timeout = 60000)
    public void oversizedEntryDoesNotStopTheBackupBatch() {
        Vector<LoginInformation> batch = new Vector<>(List.of(new LoginInformation("app", "u",
            "x".repeat((int) JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE)), new LoginInformation("app", "v", "B")));
        List<ByteArray> packet = new ArrayList<>();
        assertEquals(1, new LoginManagerBackupWork(null, null, null).serializeLoginInfoList(batch, packet));
        assertTrue(batch.isEmpty());
        assertEquals(1, packet.size());
    }

    /** Waits until every server has seen every other one join. */
    private static void formed(String domain, int servers) throws InterruptedException {
        ServerCluster.waitFor("the cluster is formed", 20000, () -> {
            for (int i = 1; i <= servers; i++) {
                for (int j = 1; j <= servers; j++) {
                    if (i != j && !log(domain, "server" + i).contains("The member token is server" + j + ".")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    private static ServerCluster cluster(String domain, int portBase, int servers) throws IOException {
        for (int i = 1; i <= servers; i++) {
            new File("target", domain + "-server" + i + ".log").delete();
        }
        return new ServerCluster(domain, portBase, servers, "distributed", LM);
    }

    /** Waits until the server no longer holds the session (its local keys are internal ids). */
    private static void gone(ServerCluster cluster, String server, String id) throws InterruptedException {
        ServerCluster.waitFor("session " + id + " is gone from " + server, 10000, () -> {
            try {
                return !cluster.admin(server, "monitor").get("keys").contains(id);
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** The session id the login manager of cluster1 on the server holds for the user of scope app. */
    private static String lm(int base, String server, String user) {
        int index = Integer.parseInt(server.substring("server".length()));
        try (InputStream in = new URL("http://127.0.0.1:" + (base + 100 * index + 81) + "/lm?cluster1,app," + user).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().substring("session=".length());
        } catch (IOException e) {
            return "unreachable";
        }
    }

    private static String log(String domain, String server) {
        try {
            return new String(Files.readAllBytes(Paths.get("target", domain + "-" + server + ".log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
