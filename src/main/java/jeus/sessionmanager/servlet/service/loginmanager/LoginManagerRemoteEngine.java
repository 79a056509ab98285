/*
 * Manages this server's link to its backup server for login information, and its cluster messages.
 * The constructor chooses as backup whichever of the configured primary and secondary servers is
 * not this one, and builds a transceiver for the network scope. Starting the lifecycle starts the
 * transceiver and looks up the cluster and domain SCF contexts. Those contexts carry cluster
 * messages and back the liveness checks. Packets go out through a client transport opened by
 * connectToBackup. It finds the backup's address in the server context or, when that throws
 * IllegalStateException, in SessionSCFService's node map.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import jeus.net.SocketID;
import jeus.scf.SCFContext;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.lifecycle.LifeCycleSupport;

public class LoginManagerRemoteEngine extends LifeCycleSupport {

    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * connectToBackup treats a null or empty name as no backup.
     */
    protected String backupServerName;

    protected DistributedSessionManagerConfig config;

    protected TransportSessionTransceiver transceiver;

    private String serverName;

    /**
     * Null until the first successful connectToBackup, replaced on each new connection and stopped
     * by doStop.
     */
    private JEUSClientTransport backupTransport;

    private SCFContext clusterScopeSCF;
    private SCFContext domainSCF;
    private String componentName;

    private JeusLoginManager jeusLoginManager;

    public LoginManagerRemoteEngine(DistributedSessionManagerConfig config) {
        this.config = config;

        if (transceiver == null)
            transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(config.getNetworkScope(), config);

        this.serverName = config.getServerName();
        // A server that is neither primary nor secondary gets the primary as its backup.
        if (serverName.equals(config.getPrimaryServerName()))
            backupServerName = config.getSecondaryServerName();
        else
            backupServerName = config.getPrimaryServerName();
    }

    @Override
    protected void doStart(Object[] param) throws Throwable {
        transceiver.start();
        // The SCF contexts are only looked up here, so before start sendMessage does nothing and
        // isAlive recognises only this server.
        startJeusGMS();
    }

    private void startJeusGMS() {
        String shareScope = this.config.getClusterName();
        clusterScopeSCF = JEUSGroupManagementService.getClusterSCFContext(shareScope);
        domainSCF = JEUSGroupManagementService.getDomainSCFContext();
        componentName = "WebSessionCluster";

    }

    public void sendMessage(String message) {
        sendMessage(null, message);
    }

    public String getBackupServerName() {
        return this.backupServerName;
    }

    /**
     * A null member broadcasts to the whole component; otherwise only that member receives it. The
     * text is encoded with the platform default charset.
     */
    public void sendMessage(String member, String message) {

        if (clusterScopeSCF == null)
            return;

        try {
            if (member == null) {
                clusterScopeSCF.sendMessage(componentName, message.getBytes());
            } else {
                clusterScopeSCF.sendMessage(componentName, member, message.getBytes());
            }

        } catch (Throwable e) {
            // delivery failures are ignored
        }
    }

    private void printLog(String member, String message, Boolean isSend) {
        logger.log("###############################################");
        // isSend picks the arrow direction: this server to member when true, member to this server
        // otherwise.
        if (isSend)
            logger.log("### " + serverName + " ===> " + member + " : " + message + "[" + clusterScopeSCF + "]");
        else
            logger.log("### " + member + " ===> " + serverName + " : " + message + "[" + clusterScopeSCF + "]");
        logger.log("###############################################");
    }

    /**
     * Stops the backup transport; connectToBackup opens a new one after a restart. The transceiver
     * is shared by the network scope's session managers and stays.
     */
    @Override
    protected void doStop(Object[] param) throws Throwable {
        if (backupTransport != null) {
            backupTransport.stop();
        }
    }

    public void registerLoginManager(JeusLoginManager jeusLoginManager) {
        this.jeusLoginManager = jeusLoginManager;
        // The field is set even to null, but only a non-null manager is registered with the
        // transceiver under the cluster name.
        if (jeusLoginManager == null) {
            return;
        }
        transceiver.registerLoginManager(config.getClusterName(), jeusLoginManager);
    }

    public void announceRemoveSession(String scope, String removing) {
        String gmsMessage = makeGmsMessage(SessionSCFService.SCF_REMOVE_MESSAGE, scope, removing);
        sendMessage(gmsMessage);
    }

    /**
     * For example, scope app1 and target abc give SCF_REMOVE_MESSAGE followed by ",app1,abc".
     */
    private String makeGmsMessage(String message, String scope, String target) {
        return message + "," + scope + "," + target;
    }

    /**
     * Returns true only when the backup is alive, a connected transport exists, and a reply
     * arrives that is not the error reply. If connectToBackup succeeds here, the call returns
     * false without sending this packet. If it fails, the call goes on to the transport check.
     */
    public boolean backupLoginInformation(SessionPacket sendingPacket) {
        if (isAlive(backupServerName)) {
            if (!isAlreadyConnected(backupTransport, backupServerName)) {
                if (connectToBackup()) {
                    return false;
                }
            }

            if (backupTransport != null && backupTransport.isConnected()) {
                SessionPacket receivePacket = transceiver.sendPacket(backupTransport, sendingPacket);
                if (receivePacket == null) {
                    return false;
                } else if (receivePacket.getOpcode() == SessionNetworkConstants.LOGIN_INFO_BACKUP + SessionNetworkConstants.EREPLY) {
                    if (logger.isLoggable(JeusMessage_LoginManager._45211_LEVEL)) {
                        logger.log(JeusMessage_LoginManager._45211_LEVEL, JeusMessage_LoginManager._45211,
                                this.backupServerName);
                    }
                    return false;
                }
                return true;
            } else
                return false;
        }

        return false;
    }

    public boolean isAlive(String target) {
        if (target == null || target.isEmpty()) {
            return false;
        }

        // This server counts as alive by name alone; any other name must be among the domain SCF's
        // current alive members.
        if (target.equals(serverName)) {
            return true;
        }

        if (domainSCF != null && domainSCF.getCurrentAliveMemberNames().contains(target)) {
            return true;
        }

        return false;
    }

    private boolean isAlreadyConnected(JEUSClientTransport targetTransport, String targetServer) {
        // getSocketAddress returns only an InetSocketAddress or null, so the cast holds.
        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);
        // A transport connected to some other address counts as not connected, so the caller opens
        // a new one to the current address.
        if (targetAddress != null && targetTransport != null && targetTransport.isConnected() && targetTransport
            .getRemoteSocketAddress().equals(targetAddress)) {
            return true;
        }

        return false;
    }

    public SocketAddress getSocketAddress(String target) {
        try {
            HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(target);
            if (hostInfo == null)
                return null;

            return new InetSocketAddress(hostInfo.getHostname(), hostInfo.getPort());

        } catch (IllegalStateException e) {
            // When the server context cannot answer, the node map from SessionSCFService supplies
            // host and base port instead.
            SocketID socketID = SessionSCFService.NODE_INFO_MAP.get(target);
            if (socketID != null) {
                return new InetSocketAddress(socketID.getHost(), socketID.getBasePort());
            } else {
                return null;
            }
        }
    }

    /**
     * Synchronized on the engine, so only one call at a time can replace backupTransport.
     */
    public synchronized boolean connectToBackup() {

        if (backupServerName == null) {
            // With no backup name configured, any open transport is stopped and no connection is
            // tried.
            try {
                if (backupTransport != null) {
                    backupTransport.stop();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return false;
        }

        // An existing live connection also returns false, so true means a new transport was opened
        // and a full resend ran.
        if (backupServerName.isEmpty() || isAlreadyConnected(backupTransport, backupServerName)) {
            return false;
        }

        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(backupServerName);
        if (targetAddress == null) {
            return false;
        }

        backupTransport = transceiver.connectToTarget(targetAddress);
        if (backupTransport == null || !backupTransport.isConnected()) {
            return false;
        }
        try {
            // After each new connection all login information is resent. If no manager is
            // registered, the NullPointerException is caught, false is returned and the new
            // transport stays in place.
            jeusLoginManager.backupAllLoginInformation();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean isBackupAlive() {
        // Checks only the transceiver and the liveness of the backup name; whether a transport is
        // connected plays no part.
        return transceiver != null && isAlive(backupServerName);
    }
}
