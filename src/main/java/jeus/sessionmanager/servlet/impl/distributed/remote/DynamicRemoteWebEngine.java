/*
 * Connects one server's distributed session manager to its peers in a session share scope. A
 * transceiver carries request and reply packets. A session SCF service reports which members join
 * or leave. Each membership event rebuilds the dynamic backup table under that table's lock, picks
 * this server's backup server, and may upgrade backups, fail sessions back, start a dump backup
 * and clear backup sessions. The request methods check that the target is alive, send a packet and
 * turn the reply opcode into a result. Login requests go to the current login manager server,
 * which takeOver switches between primary and secondary one thread at a time; full searches
 * broadcast SCF find messages and wait on a shared aggregator. doStart must run before any of
 * this, because it sets serverName and scfContext.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.LoginManagerMessageListener;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFActiveEventListener;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.sessionmanager.servlet.impl.distributed.replication.DynamicBackupTable;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.server.JeusEnvironment;

public class DynamicRemoteWebEngine extends LifeCycleSupport implements RemoteMonitoring, SessionNetworkConstants, SessionSCFActiveEventListener {
    /**
     * Modes sent as the flag of the PING_REQ packet in isSessionServerWorking;
     * canPerformSessionBackup chooses between the first two according to its isDumpBackup
     * argument.
     */
    public static final int CHECK_MOD_BACKUP = 1;
    public static final int CHECK_MOD_DUMP_BACKUP = 2;
    public static final int CHECK_MOD_FAIL_BACK = 3;

    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Maps each member to its backup server and keeps a version that changes when the table is
     * rebuilt differently. Its monitor also serializes the membership handlers, so a join and a
     * leave never rebuild the table at the same time.
     */
    private final DynamicBackupTable dynamicBackupTable = new DynamicBackupTable();

    /**
     * Monitor that guards takeOverLeaderThreadName. Non-leader takeOver callers and login requests
     * wait on it until the leader calls notifyAll.
     */
    private final Object takeOverWaitingLock = new Object();

    /**
     * Name of this member as the share-scope SCF context reports it; null until doStart has run
     * startGMSService.
     */
    protected String serverName;

    protected DistributedSessionManagerConfig managerConfig;

    /**
     * Sends packets to named servers and holds the registered session and login managers; created
     * once in the constructor.
     */
    private TransportSessionTransceiver transceiver;

    private SessionSCFService sessionSCFService;

    private LoginManagerMessageListener loginManagerListener;

    /**
     * Servers reported through addFailedServer. A joining server in this set is processed even
     * when the backup table did not change, and the set is emptied after each membership change
     * that is processed.
     */
    private Set<String> failedServerSet = new HashSet<>();

    private JeusDistributedWebSessionManager distributedWebSessionManager;

    private SCFContext scfContext;

    private SCFContext clusterScfContext;

    /**
     * This server's backup as cached at the end of makeBackupTable; isBackupServerAlive and
     * connectToBackupServer read this copy, while getBackupServerName reads the table directly.
     */
    private volatile String backupServerName = null;

    /**
     * Name of the thread that is running doTakeOver, or null when no takeover is in progress; only
     * that thread runs the switch.
     */
    private Object takeOverLeaderThreadName = null;

    /**
     * Server that login, logout and session id requests are sent to; starts as the configured
     * primary and is changed only by doTakeOver.
     */
    private volatile String currentLoginManagerServer;
    /**
     * Candidate login manager chosen by the latest doTakeOver; when currentLoginManagerServer has
     * been cleared, a later non-monitoring takeover starts from this value.
     */
    private volatile String beforeTriedServer;
    /**
     * True when a primary or a secondary login manager server is configured; it decides whether
     * the cluster-level listener is registered and whether login requests go ahead at all.
     */
    private boolean availableLoginManager = false;

    /**
     * Recomputed by each membership change that is processed; connectToBackupServer starts a dump
     * backup only while it is true.
     */
    private volatile boolean dumpBackupAvailable;

    /**
     * One aggregator for each session id under full search; lookups of the same id share it, and
     * departing servers are marked in every entry.
     */
    public final Map<String, MultiSyncAggregator<String, JeusDistributableWebSession>> multiSyncAggregatorMap = new ConcurrentHashMap<>();

    /**
     * Example: with no primary and no secondary configured, availableLoginManager stays false and
     * every login request returns at once with false or null.
     */
    DynamicRemoteWebEngine(DistributedSessionManagerConfig managerConfig) {
        this.managerConfig = managerConfig;
        this.transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(managerConfig.getNetworkScope(), managerConfig);
        transceiver.addSessionManagerConfig(managerConfig.getSessionShareScope(), managerConfig);
        this.currentLoginManagerServer = managerConfig.getPrimaryServerName();
        if (managerConfig.getPrimaryServerName() != null || managerConfig.getSecondaryServerName() != null) {
            availableLoginManager = true;
        }
    }

    /**
     * The table scope is set and the transceiver is started before startGMSService registers the
     * SCF listener, so membership callbacks that rebuild the table or connect to a backup find
     * both ready.
     */
    protected void doStart(Object[] param) throws Throwable {
        dynamicBackupTable.setTableScope(managerConfig.getSessionShareScope());
        transceiver.start();
        startGMSService(availableLoginManager);
    }

    /**
     * Deregisters the SCF listeners and cancels the service's scheduled work that startGMSService
     * set up.
     */
    protected void doStop(Object[] param) throws Throwable {
        stopGMSService();
    }

    /**
     * Sets scfContext and serverName, which every liveness check and table rebuild depends on. The
     * session SCF service watches the share scope and calls back this engine; the cluster-level
     * context gets the login manager listener only when useLoginManager is true.
     */
    private void startGMSService(boolean useLoginManager) {
        scfContext = managerConfig.getClusterSCF(managerConfig.getSessionShareScope());
        serverName = scfContext.getMyInfo().getName();
        sessionSCFService = new SessionSCFService(managerConfig.getSessionShareScope(), scfContext, SessionSCFService.SESSION_CLUSTER_KEY,
                this, managerConfig.getFailOverDelay(), managerConfig.getRestartDelay());
        // exclude the domain admin server if configured
        if (managerConfig.excludeDasInCluster()) {
            // makeBackupTable applies the same exclusion, so while this option is on the admin
            // server does not enter the backup table.
            sessionSCFService.addExcludeServerName(getAdminServerName());
        }
        // Registered last, after the service is fully configured, so membership events reach a
        // service that already knows its exclusions.
        scfContext.registerListener(sessionSCFService);
        if(useLoginManager) {
            clusterScfContext = managerConfig.getClusterSCF(managerConfig.getClusterName());
            loginManagerListener = new LoginManagerMessageListener(SessionSCFService.SESSION_CLUSTER_KEY, this);
            clusterScfContext.registerListener(loginManagerListener);
        }
    }

    private void stopGMSService() {
        // Stopping an engine that was never started does nothing.
        if (scfContext == null) {
            return;
        }
        scfContext.deregisterListener(sessionSCFService);
        sessionSCFService.cleanUpScheduledFutureList(false);
        // The login manager listener exists only when startGMSService ran with useLoginManager
        // true, hence both null checks.
        if(clusterScfContext!= null && loginManagerListener!= null) clusterScfContext.deregisterListener(loginManagerListener);
    }


    /**
     * Returns the table's backup-server iterator for targetName; shouldPerformSessionFailback
     * shows that this iterator can be null.
     */
    public Iterator getPreviousBackupIterator(String targetName) {
        return dynamicBackupTable.getBackupServerIterator(targetName);
    }

    /**
     * Sends the caller's packet with its opcode set to UPDATE_SESSION. The result is false when
     * the target is not alive, when sending throws or returns no reply, or when the reply has
     * opcode UPDATE_SESSION + EREPLY; any other reply counts as success.
     */
    public boolean updateSession(String targetServer, SessionPacket sendingPacket) {
        if (isServerAlive(targetServer)) {
            // A packet addressed to this server is readdressed to the receiving server before
            // sending.
            if (sendingPacket.getTargetName().equals(serverName)) sendingPacket.setTargetName(targetServer);
            sendingPacket.setOpcode(UPDATE_SESSION);
            SessionPacket receivePacket = null;
            try {
                receivePacket = sendPacket(targetServer, sendingPacket);
            } catch (IOException ioe) {
            }
            if (receivePacket == null) return false;
            if (receivePacket.getOpcode() == UPDATE_SESSION + EREPLY) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188, new String[]{serverName, targetServer});
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the packet unchanged apart from a possible retargeting to the backup server read fresh
     * from the table. It returns false for a missing or dead backup, an IOException (which is
     * logged), no reply, or a BACKUP_SESSION + EREPLY reply.
     */
    public boolean performSessionBackup(SessionPacket backupSessionPacket) {
        String backupServerName = getBackupServerName();
        if (isServerAlive(backupServerName)) {
            if (backupSessionPacket.getTargetName().equals(serverName)) backupSessionPacket.setTargetName(backupServerName);
            try {
                SessionPacket receivePacket = sendPacket(backupServerName, backupSessionPacket);
                if(receivePacket == null) return false;
                if (receivePacket.getOpcode() == BACKUP_SESSION + EREPLY) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188, new String[]{serverName, backupServerName});
                    return false;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestBackupFailed_3185_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestBackupFailed_3185_LEVEL, JeusMessage_Session_Distributed.RequestBackupFailed_3185, new String[]{serverName, backupServerName}, ioe);
                }
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check backup server by manager is available.
     * If no backup server, return false;
     */
    public boolean canPerformSessionBackup(String managerName, boolean isDumpBackup) {
        // Example: isDumpBackup true sends CHECK_MOD_DUMP_BACKUP (2), false sends CHECK_MOD_BACKUP
        // (1). With no backup server the name is null, isServerAlive fails and the result is
        // false.
        String backupServerName = getBackupServerName();
        return isSessionServerWorking(backupServerName, managerName, isDumpBackup ? CHECK_MOD_DUMP_BACKUP : CHECK_MOD_BACKUP);
    }

    /**
     * Asks targetServerName whether session manager managerName is usable in the given mode. When
     * managerName is this cluster's name or this server's name, liveness alone decides the result.
     * Otherwise a PING_REQ packet carrying managerName and the mode flag must draw a reply. Every
     * failure path falls through to one log entry and false.
     */
    public boolean isSessionServerWorking(String targetServerName, String managerName, int checkingMode) {
        // In the same server or group, we don't need to do this check for Manager ( find session)
        if (managerName.equals(managerConfig.getClusterName()) || managerName.equals(serverName))
            return isServerAlive(targetServerName);

        if (isServerAlive(targetServerName)) {
            SessionPacket sendingPacket = SessionPacket.makeSessionPacket(PING_REQ, managerName);
            sendingPacket.setFlag(checkingMode);
            try {
                SessionPacket receivePacket = sendPacket(targetServerName, sendingPacket);
                // A null reply or a reply with this one opcode counts as not working; any other
                // reply means the manager answered.
                if (receivePacket != null && receivePacket.getOpcode() != 131077)
                    return true;
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL, JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115, new String[]{serverName, managerName, backupServerName}, ioe);
            }
        }
        // Reached when the target is dead, sending throws, or the reply does not qualify.
        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL))
            logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL, JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115, new String[]{serverName, managerName, backupServerName});
        return false;
    }

    /**
     * Uses the cached backupServerName, so it reflects the table as of the last rebuild.
     */
    public boolean isBackupServerAlive() {
        if (transceiver == null) return false;
        return isServerAlive(backupServerName);
    }

    /**
     * Sends the caller's packet unchanged and returns true unless the target is dead, sending
     * throws, there is no reply, or the reply opcode is REMOVE_SESSION + EREPLY.
     */
    public boolean removeSession(String target, SessionPacket sendPacket, String internalId) {
        if (isServerAlive(target)) {
            try {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionSending_1311_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionSending_1311_LEVEL, JeusMessage_Session_Distributed.RemoveSessionSending_1311, new Object[]{target, internalId});
                SessionPacket receivePacket = sendPacket(target, sendPacket);
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionSent_1312_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionSent_1312_LEVEL, JeusMessage_Session_Distributed.RemoveSessionSent_1312, new Object[]{target, internalId});
                if (receivePacket == null) return false;
                if (receivePacket.getOpcode() == REMOVE_SESSION + EREPLY) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188, new String[]{serverName, backupServerName});
                    return false;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionFailed_1382_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionFailed_1382_LEVEL, JeusMessage_Session_Distributed.RemoveSessionFailed_1382, new String[]{target, internalId}, ioe);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 1 for a delivered batch and 0 otherwise, so callers can add up the results. A null
     * reply, a FAIL_BACK_SESSION + EREPLY reply, the other listed opcode, or an IOException all
     * give 0 and the same log entry.
     */
    public int sendFailBackSessions(String targetServer, SessionPacket sendPacket) {
        if (isServerAlive(targetServer)) {
            try {
                if (sendPacket.getTargetName().equals(serverName)) sendPacket.setTargetName(targetServer);
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                if (receivePacket == null || receivePacket.getOpcode() == FAIL_BACK_SESSION + EREPLY ||
                        receivePacket.getOpcode() == 264) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188, new String[]{serverName, targetServer});
                    return 0;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188, new String[]{serverName, targetServer});
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Returns whatever reply arrives, error replies included, so the caller must check the opcode.
     * It returns null when the target is not alive, no reply comes, or sending throws.
     */
    public SessionPacket getRemoteSession(String managerName, String targetServer, SessionPacket sendPacket, String internalId) {
        if (isServerAlive(targetServer)) {
            try {
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                if (receivePacket != null) return receivePacket;
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL, JeusMessage_Session_Distributed.FailToFindSession_1381, new String[]{managerName, targetServer, internalId});
                return null;
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL, JeusMessage_Session_Distributed.FailToFindSession_1381, new String[]{managerName, targetServer, internalId}, ioe);
                return null;
            }
        }
        return null;
    }

    /**
     * Same test as isServerAlive, but membership comes from the domain-wide SCF context instead of
     * the share-scope one; the login manager paths use it to check primary and secondary servers.
     */
    private boolean isServerAliveInDomain(String target) {
        if ((target == null) || (target.isEmpty())) return false;
        if (target.equals(serverName)) return true;
        SCFContext scfContext = managerConfig.getDomainSCF();
        if ((scfContext == null) || !(scfContext.getCurrentAliveMemberNames().contains(target))) return false;
        return true;
    }

    /**
     * @param target
     * @return true if server is in cluster else false
     */
    public boolean isServerAlive(String target) {
        if ((target == null) || (target.isEmpty())) return false;
        if (target.equals(serverName)) return true;
        if ((scfContext == null) || !(scfContext.getCurrentAliveMemberNames().contains(target))) return false;
        return true;
    }

    /**
     * The parameter hides the field of the same name and holds the joining server. Nothing happens
     * when no login manager is registered for this cluster.
     */
    private void checkLoginManager(String serverName) {
        JeusLoginManager loginManager = (JeusLoginManager) transceiver.getLoginManager(managerConfig.getClusterName());
        if(loginManager == null) return;
        loginManager.checkBackupConnection(serverName);
    }


    /**
     * <pre>
     * Need to re-make table, & re-connect server
     * Backup session will resend
     * If this server is in the backup list of the joined server,
     * and failback is allowed, all sessions will be failed back
     * </pre>
     */
    public void onSessionManagerReady(String joinServer) {
        // Read before entering the lock; if the version after makeBackupTable equals it, the
        // rebuild changed nothing.
        int tableVersion = dynamicBackupTable.getBackupTableVersion();

        synchronized (dynamicBackupTable) {
            // Captured before the rebuild so the new backup server can be compared with the old
            // one when dumpBackupAvailable is computed.
            String previousBackupServer = getBackupServerName();
            // Decided against the backup lists as they stood before this rebuild, because
            // makeBackupTable below replaces them.
            boolean shouldPerformSessionFailback = shouldPerformSessionFailback(joinServer);
            makeBackupTable();

            int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
            /*
             * If the table did not change, go on only when the joined server
             * is the backup server or has failed before.
             */
            if (tableVersion == afterTableVersion) {
                // With an unchanged table, a join by any server other than this server's backup,
                // and not recorded as failed, needs no further work.
                if (!(joinServer.equals(backupServerName) || failedServerSet.contains(joinServer))) return;
                if (logger.isLoggable(JeusMessage_Session_Distributed.ServerIsFailedBefore_1318_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.ServerIsFailedBefore_1318_LEVEL, JeusMessage_Session_Distributed.ServerIsFailedBefore_1318, joinServer);
            }
            // Example: the backup moves from s2 to s3, so the result is true; the backup stays s2
            // and s2 is the server that just rejoined, so true; the backup stays s2 and s4 joined,
            // so false; no backup at all, so false.
            dumpBackupAvailable = (backupServerName != null) && (!backupServerName.equals(previousBackupServer) || backupServerName.equals(joinServer));

            if (shouldPerformSessionFailback) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackStart_3514_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.FailBackStart_3514_LEVEL, JeusMessage_Session_Distributed.FailBackStart_3514, new String[]{managerConfig.getSessionManagerName(), joinServer});
                performSessionFailback(joinServer);
            }

            // Starts a dump backup toward the backup server only when dumpBackupAvailable was just
            // set to true and the connection succeeds.
            connectToBackupServer(true);

            if (!failedServerSet.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL, JeusMessage_Session_Distributed.ClearFailedServerSet_1319, failedServerSet.toString());
                failedServerSet.clear();
            }
            // Run after the failback and the dump backup request, once the table and backup target
            // are settled.
            clearAllBackupSessions();
            // Passes the joining server's name to the cluster login manager, if one is registered.
            checkLoginManager(joinServer);
        }
    }

    @Override
    public void onSessionManagerReconnect(String serverName) {
        // A reconnect goes through the same steps as a fresh join.
        onSessionManagerReady(serverName);
    }

    /**
     * This method should be called when other server is stopped by user.
     */
    public void onSessionManagerLeftByStop(String stoppedServerName) {
        // Read before the lock, as in onSessionManagerReady, to detect whether the rebuild changes
        // the table.
        int tableVersion = dynamicBackupTable.getBackupTableVersion();

        synchronized (dynamicBackupTable) {

            // Looked up before makeBackupTable, because after the rebuild the stopped server is
            // gone from the table.
            String backupServerOfStoppedServer = getBackupServer(stoppedServerName);
            String previousBackupServer = getBackupServerName();
            // If this server was the backup of the stopped server, upgrade its backup sessions.
            if (serverName.equals(backupServerOfStoppedServer) && managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE)
                distributedWebSessionManager.upgradeBackupSession(stoppedServerName);

            // Make table again and connect to other server.
            makeBackupTable();

            // Stop waiting for replies from the departed server
            removeSenderFromMultiSyncAggregators(stoppedServerName);

            int afterTableVersion = dynamicBackupTable.getBackupTableVersion();

            // Unlike a join, an unchanged table ends the handling here, keeping the failed-server
            // set, the backup sessions and any existing connection as they are.
            if (tableVersion == afterTableVersion) return;
            // Example: the stopped server s2 was this server's backup and the rebuild picks s3, so
            // the value differs from previousBackupServer and a dump backup to s3 follows.
            dumpBackupAvailable = (backupServerName != null) && (!backupServerName.equals(previousBackupServer) || backupServerName.equals(stoppedServerName));
            connectToBackupServer(true);

            if (!failedServerSet.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL, JeusMessage_Session_Distributed.ClearFailedServerSet_1319, failedServerSet.toString());
                failedServerSet.clear();
            }

            //clear all backup sessions
            clearAllBackupSessions();
        }
    }

    /**
     * This method should be called when some servers in same cluster fails.
     *
     * @param failedServerName
     */
    public void onSessionManagerLeftByFail(String failedServerName) {
        // Handles a failure with the same steps as a stop; the two handlers share the version
        // check, the upgrade rule and the early return.
        int tableVersion = dynamicBackupTable.getBackupTableVersion();

        synchronized (dynamicBackupTable) {
            // Taken from the table as it was before the failure, because the rebuild below drops
            // the failed server.
            String backupServerOfFailedServer = getBackupServer(failedServerName);
            String previousBackupServer = getBackupServerName();

            // If this server was the backup of the failed server, upgrade its backup sessions.
            if (serverName.equals(backupServerOfFailedServer) && managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE)
                distributedWebSessionManager.upgradeBackupSession(failedServerName);

            // Make table again and connect to other server.
            makeBackupTable();

            // Stop waiting for replies from the departed server
            removeSenderFromMultiSyncAggregators(failedServerName);

            int afterTableVersion = dynamicBackupTable.getBackupTableVersion();

            // When the rebuilt table matches the old one, nothing after this point runs.
            if (tableVersion == afterTableVersion) return;
            dumpBackupAvailable = (backupServerName != null) && (!backupServerName.equals(previousBackupServer) || backupServerName.equals(failedServerName));
            connectToBackupServer(true);

            if (!failedServerSet.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL, JeusMessage_Session_Distributed.ClearFailedServerSet_1319, failedServerSet.toString());
                failedServerSet.clear();
            }

            //clear all backup sessions
            clearAllBackupSessions();
        }
    }

    /**
     * Returns true if failback is allowed and this server is among
     * the previous backup servers of the joined server.
     *
     * @param joinServerName
     */
    private boolean shouldPerformSessionFailback(String joinServerName) {
        // With failback disabled in the configuration, this logs and returns false without reading
        // the table.
        if (!managerConfig.allowFailBack()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackSkipped_3504_LEVEL))
                logger.log(JeusMessage_Session_Distributed.FailBackSkipped_3504_LEVEL, JeusMessage_Session_Distributed.FailBackSkipped_3504, new String[]{serverName, joinServerName, joinServerName});
            return false;
        }
        // Example: if s1 has backup servers [s2, s3] recorded and this server is s3, the loop
        // returns true; for s4 it returns false. A null iterator also gives false.
        Iterator<String> serverIterator = dynamicBackupTable.getBackupServerIterator(joinServerName);
        if (serverIterator == null) return false;
        while (serverIterator.hasNext()) {
            String targetServer = serverIterator.next();
            if (targetServer.equals(serverName)) return true;
        }
        return false;
    }

    public Map getConnectionStatus() {
        return transceiver.getConnectionStatus();
    }

    public long getConnectionCount() {
        return transceiver.getConnectionCount();
    }

    /**
     * Returns null before start; otherwise the backup the table lists for the given server, which
     * may differ from this server.
     */
    public String getBackupServer(String serverName) {
        if (scfContext == null) return null;
        return dynamicBackupTable.getBackupServer(serverName);
    }

    /**
     * Returns the table's printable form, or null before start.
     */
    public String getBackupTableInfo() {
        if (scfContext == null) return null;
        return dynamicBackupTable.printSimpleTable();
    }

    /**
     * Rebuilds the table from the share-scope members that are alive now, excluding the admin
     * server when so configured. If any member has no member info, or collecting it throws, the
     * rebuild is abandoned and the table, its version and backupServerName stay as they were, so
     * the callers see no change.
     */
    private void makeBackupTable() {
        if (scfContext == null) return;
        // Copied into a new list because the admin server may be removed from it below.
        List<String> servers = new ArrayList<>(scfContext.getCurrentAliveMemberNames());
        // exclude the domain admin server if configured
        if (managerConfig.excludeDasInCluster()) servers.remove(getAdminServerName());
        List<ServerLocationInfo> serverRoutingInfoList = new ArrayList<ServerLocationInfo>();
        try {
            for (String memberName : servers) {
                MemberInfo currentMemberInfo = scfContext.getCurrentMemberInfo(memberName);
                if (currentMemberInfo != null)
                    serverRoutingInfoList.add(new ServerLocationInfo(memberName, currentMemberInfo.getPhysicalInformation()));
                else return;
            }
        } catch (Throwable t) {
            return;
        }

        // A non-null result is a message from the table and is logged at INFO.
        String result = dynamicBackupTable.makeBackupTable(serverRoutingInfoList);
        if (result != null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(result);
            }
        }
        // Refreshes the cached backup of this server; it becomes null when the table gives this
        // server no backup, for example when it is the only member.
        backupServerName = dynamicBackupTable.getBackupServer(serverName);
    }

    /**
     * When server start (in failed case, new server start), need to connect to another server
     * 1. backupServerName is null : no need to connect to other servers because only one server
     * 2. isServerAlive(backupServerName) : backupServerName is alive so need to connect to server
     */
    private void connectToBackupServer(boolean needDumpBackup) {
        // Each guard quietly skips the connection: no backup, a backup not in the alive list, or
        // no transceiver.
        if (backupServerName == null) {
            return;
        }
        if (!isServerAlive(backupServerName)) {
            return;
        }
        if (transceiver == null) {
            return;
        }

        // Every caller passes true, so dumpBackupAvailable decides; the dump starts only when
        // checkAndConnectToTarget reports success.
        if(needDumpBackup && dumpBackupAvailable) {
            if (transceiver.checkAndConnectToTarget(backupServerName)) {
                performSessionDumpBackup(distributedWebSessionManager);
            }
        }
    }

    /**
     * Keeps a single distributed manager, so the latest registration replaces the previous one,
     * and registers it with the transceiver under its name. A manager of any other type causes a
     * ClassCastException before the transceiver is touched.
     */
    public void registerSessionManager(JeusWebSessionManager manager) {
        if (manager == null) return;
        this.distributedWebSessionManager = (JeusDistributedWebSessionManager) manager;

        transceiver.registerSessionManager(manager.getName(), manager);
    }

    public void unRegisterSessionManager(JeusWebSessionManager manager) {

        // Managers with a null or empty name are ignored.
        if ((manager != null) && (manager.getName() != null) && !(manager.getName().isEmpty())) {
            transceiver.unRegisterSessionManager(manager.getName());
        }
    }

    /**
     * A null target or a missing transceiver becomes an IOException with a localized message, so
     * callers' IOException handling covers it like any network failure.
     */
    private SessionPacket sendPacket(String target, SessionPacket sendingPacket) throws IOException {
        if (target == null || transceiver == null)
            throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.RemoteEngineAlreadyDestroyed_1508));
        return transceiver.sendPacket(target, sendingPacket);
    }

    private String getAdminServerName() {
        // Read from the current server context on every call.
        return JeusEnvironment.currentServerContext().getDomainAdminServerName();
    }

    /**
     * Returns the live member set of the share-scope context, or null before start.
     */
    public Set<String> getAllCurrentServers() {
        if (scfContext != null) return scfContext.getCurrentAliveMemberNames();
        else return null;
    }

    public String getBackupServerName() {
        // Looks up the table on every call instead of using the cached backupServerName field.
        return dynamicBackupTable.getBackupServer(serverName);
    }

    private void performSessionDumpBackup(JeusWebSessionManager manager) {
        ((JeusDistributedWebSessionManager) manager).performSessionDumpBackup();
    }

    /**
     * Sends the caller's packet and returns true unless the target is not alive, sending throws,
     * no reply comes, or the reply opcode is REQUEST_DUMP_BACKUP + EREPLY; failures after the
     * liveness check are logged.
     */
    public boolean requestSessionDumpBackup(String targetServer, SessionPacket sendPacket) {

        if (isServerAlive(targetServer)) {
            try {
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                if(receivePacket == null) return false;
                if (receivePacket.getOpcode() == REQUEST_DUMP_BACKUP + EREPLY) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL, JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184, new String[]{serverName, targetServer});
                    return false;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL, JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184, new String[]{serverName, targetServer}, ioe);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern as requestSessionDumpBackup, with REQUEST_FAIL_BACK + EREPLY as the error
     * opcode and its own log message.
     */
    public boolean requestSessionFailBack(String targetServer, SessionPacket sendPacket) {
        if (isServerAlive(targetServer)) {
            try {
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                if(receivePacket == null) return false;
                if (receivePacket.getOpcode() == REQUEST_FAIL_BACK + EREPLY) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL, JeusMessage_Session_Distributed.RequestFailBackFailed_3571, new String[]{serverName, targetServer});
                    return false;
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL, JeusMessage_Session_Distributed.RequestFailBackFailed_3571, new String[]{serverName, targetServer}, ioe);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Waits out any takeover, then reads the current login manager server once, so a later switch
     * does not affect this request. If that server is this one, the local login manager decides;
     * otherwise a REQ_LOGIN packet holding the serialized information is sent, and only a reply of
     * REQ_LOGIN + REPLY counts as a successful login.
     */
    public boolean requestLogin(LoginInformation information) {
        if(!availableLoginManager()) return false;
        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;
        if(targetServer == null) return false;
        String clusterName = managerConfig.getClusterName();

        if(isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(clusterName );
            if (loginManager == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL, JeusMessage_Session_Distributed.FinSessionManagerFailed_4172);
                return false;
            }
            return loginManager.login(information);

        } else {
            // Built before the liveness check; the domain-wide alive list is used because the
            // login manager server is checked against the domain, not the share scope.
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_LOGIN, clusterName, information.writeInformation());
            if (isServerAliveInDomain(targetServer)) {
                try {
                    SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                    if (receivePacket == null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL))
                            logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL, JeusMessage_Session_Distributed.RequestLoginTryFailed_4173, new String[]{information.getUserId(), targetServer});
                        return false;
                    }
                    // Any other reply opcode, error replies included, means the login was refused.
                    return receivePacket.getOpcode() == REQ_LOGIN + REPLY;
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL, JeusMessage_Session_Distributed.RequestLoginTryFailed_4173, new String[]{information.getUserId(), targetServer});
                    return false;
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL, JeusMessage_Session_Distributed.RequestLoginTryFailed_4173, new String[]{information.getUserId(), targetServer});
                return false;
            }
        }

    }

    /**
     * Same flow as requestLogin, using REQ_LOGOUT; here the serialized information is attached
     * with setContentsList after the packet is built.
     */
    public boolean requestLogout(LoginInformation loginInformation) {
        if(!availableLoginManager()) return false;
        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;
        if(targetServer == null) return false;
        String clusterName = managerConfig.getClusterName();

        if(isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
            if (loginManager == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL, JeusMessage_Session_Distributed.FinSessionManagerFailed_4172);
                return false;
            }
            return loginManager.logout(loginInformation);

        } else {
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_LOGOUT, clusterName);
            sendPacket.setContentsList(loginInformation.writeInformation());
            if (isServerAliveInDomain(targetServer)) {
                try {
                    SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                    if (receivePacket == null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL))
                            logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL, JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176, new String[]{loginInformation.getUserId(), targetServer});
                        return false;
                    }
                    // Only REQ_LOGOUT + REPLY counts as success.
                    return receivePacket.getOpcode() == REQ_LOGOUT + REPLY;
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL, JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176, new String[]{loginInformation.getUserId(), targetServer});
                    return false;
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL, JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176, new String[]{loginInformation.getUserId(), targetServer});
                return false;
            }
        }
    }

    /**
     * Returns the session id the login manager holds for userId in scope, or null when there is no
     * login manager, no target, no answer, or any failure.
     */
    public String requestLoginSessionId(String scope, String userId) {
        if(!availableLoginManager()) return null;
        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;
        if(targetServer == null) return null;
        String clusterName = managerConfig.getClusterName();
        if(isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
            if (loginManager == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL, JeusMessage_Session_Distributed.FinSessionManagerFailed_4172);
                return null;
            }
            return loginManager.getSessionId(scope, userId);

        } else {
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_SESSION_ID, clusterName);
            // Example: scope "web" and user id "u100" travel as the text "web,u100", encoded with
            // the platform default charset.
            String message = scope + "," + userId;
            sendPacket.setContentsList(new ByteArray(message.getBytes()));
            if (isServerAliveInDomain(targetServer)) {
                try {
                    SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                    if (receivePacket == null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL))
                            logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL, JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[]{userId, targetServer});
                        return null;
                    }

                    // On a success reply the packet content is decoded, with the default charset
                    // again, as the session id; any other opcode gives null.
                    if (receivePacket.getOpcode() == REQ_SESSION_ID + REPLY) {
                        return new String(receivePacket.getContent().getArray());
                    } else {
                        return null;
                    }
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL, JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[]{userId, targetServer});
                    return null;
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL, JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[]{userId, targetServer});
                return null;
            }
        }
    }

    /**
     * Throws NullPointerException if called before doStart has set serverName.
     */
    private boolean isLocal(String targetServer) {
        return serverName.equals(targetServer);
    }

    /**
     * Looks the login manager up in the transceiver; null when none is registered under that name.
     */
    private JeusLoginManager getLoginManager(String sessionManagerName) {
        return (JeusLoginManager) transceiver.getLoginManager(sessionManagerName);
    }

    /**
     * The first check without the lock skips locking when no takeover is running; the second,
     * inside the lock, catches a takeover that finished in between. The caller then waits for a
     * single notify and continues; an interrupt also ends the wait.
     */
    private void checkAndWaitTakeOver() {
        if(takeOverLeaderThreadName == null) return;
        synchronized (takeOverWaitingLock) {
            if (takeOverLeaderThreadName == null) return;
            try {
                takeOverWaitingLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private boolean availableLoginManager() {
        return availableLoginManager;
    }

    /**
     * Starts failback of sessions to the given server.
     *
     * @param targetServerName
     */
    private void performSessionFailback(String targetServerName) {
        distributedWebSessionManager.performSessionFailback(targetServerName);
    }

    /**
     * Does nothing while no distributed manager is registered.
     */
    private void clearAllBackupSessions() {
        if (distributedWebSessionManager != null) distributedWebSessionManager.clearAllBackupSessions();
    }

    /**
     * Handle message received through SCF
     *
     * @param message
     * @param scope
     * @param parameter
     */
    public void handleMessageFromSCF(String message, String scope, String parameter) {
        // The message must be a decimal code; the conversion sits outside the try, so a
        // non-numeric message throws NumberFormatException to the caller.
        int messageCode = Integer.valueOf(message);
        try {
            switch (messageCode) {
                case SessionSCFService.FIND_PREFIX_INT:
                    // A find request needs a parameter, a scope and a registered manager;
                    // otherwise it is dropped without a log entry.
                    if (parameter == null || scope == null || distributedWebSessionManager == null) return;
                    if (logger.isLoggable(JeusMessage_Session_Distributed.FindSessionMessageThroughSCF_1332_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.FindSessionMessageThroughSCF_1332_LEVEL, JeusMessage_Session_Distributed.FindSessionMessageThroughSCF_1332, new String[]{getInfo(), parameter, scope});
                    // Hands the parameter and scope to the manager's replicateSession.
                    distributedWebSessionManager.replicateSession(parameter, scope);
                    break;
                case SessionSCFService.REMOVE_PREFIX_INT:
                    if (distributedWebSessionManager == null) return;
                    // A remove notice passes its parameter to destroyByGMSNotify; a null parameter
                    // is passed on as it is.
                    distributedWebSessionManager.destroyByGMSNotify(parameter);
                    break;
                default:
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580_LEVEL))
                        logger.log(JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580_LEVEL, JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580, message);
                    break;
            }
        }
        catch (Exception e) {
            // Failures inside a handler are logged and not rethrown.
            if (logger.isLoggable(JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581_LEVEL))
                logger.log(JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581_LEVEL, JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581, message, e);
        }
    }

    /**
     * Lets one thread at a time switch the login manager. The first thread to find the leader slot
     * empty puts its name there and runs doTakeOver. Other threads wait one notify and return
     * without a takeover of their own. Example: A becomes leader, B waits; A finishes, clears the
     * slot and calls notifyAll, and B returns.
     */
    public void takeOver(boolean isMonitoring) {
        while (true) {
            synchronized (takeOverWaitingLock) {
                if (takeOverLeaderThreadName == null) takeOverLeaderThreadName = Thread.currentThread().getName();
            }
            // Leadership is decided by thread name, so only the thread whose name was stored goes
            // on to doTakeOver.
            if (Thread.currentThread().getName().equals(takeOverLeaderThreadName)) break;

            synchronized (takeOverWaitingLock) {
                // If the leader finished between the two locked blocks, the loop starts again and
                // this thread may become leader itself.
                if (takeOverLeaderThreadName == null) continue;
                try {
                    takeOverWaitingLock.wait();
                } catch (InterruptedException e) {
                }
            }
            return;
        }

        try {
            doTakeOver(isMonitoring);
        } finally {
            // Cleared in finally, so a failing takeover still frees the slot, and notifyAll wakes
            // both non-leader takeOver callers and waiting login requests.
            takeOverLeaderThreadName = null;
            synchronized (takeOverWaitingLock) {
                takeOverWaitingLock.notifyAll();
            }
        }
    }
    
    /**
     * Monitoring calls try to return to the primary; non-monitoring calls switch from the current
     * server to the other configured one. The chosen candidate becomes current if it is alive in
     * the domain. Example: with primary p1, secondary p2 and current p1, a non-monitoring call
     * picks p2; if p2 is dead, current becomes null, and the next call restores p2 from
     * beforeTriedServer and then picks p1.
     */
    private void doTakeOver(boolean monitoring) {
        if (monitoring) {
            // Already on the primary, so nothing is switched; when the primary is alive the fact
            // is only logged.
            if(currentLoginManagerServer != null && currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
                // the primary server is still the login manager
                if (isServerAliveInDomain(currentLoginManagerServer) && logger.isLoggable(JeusMessage_LoginManager._45218_LEVEL))
                    logger.log(JeusMessage_LoginManager._45218_LEVEL, JeusMessage_LoginManager._45218, currentLoginManagerServer);
                return;
            } else {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            }
        } else {
            // After a failed switch has cleared the current server, the last candidate is taken as
            // the starting point.
            if(currentLoginManagerServer == null) currentLoginManagerServer = beforeTriedServer;
            if(currentLoginManagerServer == null ) {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            } else if(currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
                beforeTriedServer = managerConfig.getSecondaryServerName();
            } else {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            }
        }

        // The candidate is checked against the domain-wide member list; an alive candidate becomes
        // the current login manager, with a different message for the monitoring and the failover
        // cases.
        if (isServerAliveInDomain(beforeTriedServer)) {
            currentLoginManagerServer = beforeTriedServer;
            if  (monitoring) {
                if (logger.isLoggable(JeusMessage_LoginManager._45214_LEVEL))
                    logger.log(JeusMessage_LoginManager._45214_LEVEL, JeusMessage_LoginManager._45214, beforeTriedServer);
            } else {
                if (logger.isLoggable(JeusMessage_LoginManager._45216_LEVEL))
                    logger.log(JeusMessage_LoginManager._45216_LEVEL, JeusMessage_LoginManager._45216, beforeTriedServer);
            }
        } else {
            // no candidate server to try
            if(beforeTriedServer == null) return;
            // while monitoring, only log; otherwise drop the current login manager
            if(monitoring) {
                if (logger.isLoggable(JeusMessage_LoginManager._45215_LEVEL))
                    logger.log(JeusMessage_LoginManager._45215_LEVEL, JeusMessage_LoginManager._45215, beforeTriedServer);
            }else {
                currentLoginManagerServer = null;
                if (logger.isLoggable(JeusMessage_LoginManager._45217_LEVEL))
                    logger.log(JeusMessage_LoginManager._45217_LEVEL, JeusMessage_LoginManager._45217, beforeTriedServer);
            }
        }
    }

    /**
     * A duplicate name is ignored without logging; a new name is added and logged together with
     * the whole set.
     */
    public void addFailedServer(String failedServer) {
        if (failedServerSet.contains(failedServer)) return;
        failedServerSet.add(failedServer);
        if (logger.isLoggable(JeusMessage_Session_Distributed.AddScfFailServer_1317_LEVEL))
            logger.log(JeusMessage_Session_Distributed.AddScfFailServer_1317_LEVEL, JeusMessage_Session_Distributed.AddScfFailServer_1317, new String[]{failedServer, failedServerSet.toString()});
    }

    /**
     * Remove a disappeared sender from remaining multiSyncAggregatorMap
     *
     * @param sender
     */
    private void removeSenderFromMultiSyncAggregators(String sender) {
        // Takes the same lock as broadcastAndWaitReplyToGetSession, so an aggregator being created
        // and sent out is not skipped. Each pending aggregator gets the departed sender with a
        // null value and false, so its waiters do not hold out for a reply from a server that has
        // left.
        synchronized (multiSyncAggregatorMap) {
            for (MultiSyncAggregator<String, JeusDistributableWebSession> aggregator : multiSyncAggregatorMap.values()) {
                aggregator.add(sender, null, false);
            }
        }
    }

    /**
     * Finds which target servers hold sessionId. The first caller for an id creates an aggregator
     * that expects targetServers, stores it and sends an SCF find message to each target. Later
     * callers for the same id reuse it without sending again. Every caller then waits outside the
     * lock, so searches for other ids can start meanwhile.
     */
    public MultiSyncAggregator<String, JeusDistributableWebSession> broadcastAndWaitReplyToGetSession(String sessionId, Set<String> targetServers) {

        MultiSyncAggregator<String, JeusDistributableWebSession> aggregator;
        // one lookup at a time, so that two lookups of the same id share one aggregator
        synchronized (multiSyncAggregatorMap) {
            aggregator = multiSyncAggregatorMap.get(sessionId);
            if (aggregator != null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.AggregatorForSessionExist_1320_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.AggregatorForSessionExist_1320_LEVEL, JeusMessage_Session_Distributed.AggregatorForSessionExist_1320, new String[]{getInfo(), sessionId, Integer.toString(aggregator.getAggregated().size())});
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed.CreatingAggregatorForSession_1330_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.CreatingAggregatorForSession_1330_LEVEL, JeusMessage_Session_Distributed.CreatingAggregatorForSession_1330, new String[]{getInfo(), sessionId});
                // Stored in the map before the find messages go out, so replies for this id have
                // an aggregator to reach.
                aggregator = new MultiSyncAggregator<>(targetServers, new ArrayList<>());
                multiSyncAggregatorMap.put(sessionId, aggregator);
                for (String server : targetServers)
                    sendSCFMessage(server, SessionSCFService.makeSCFMessage(SessionSCFService.SCF_FIND_MESSAGE, serverName, sessionId));
            }
        }

        // wait for specific time
        aggregator.waitReply(managerConfig.getProperty("jeus.sessionmanager.distributed.fullsearch.timeout", Integer.class).intValue());
        // Returned after the wait whether or not every target answered; the caller reads the
        // aggregated results.
        return aggregator;
    }

    /**
     * Logs and hands the text to the session SCF service, which exists only after doStart.
     */
    public void sendSCFMessage(String targetServer, String message) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.SendingMessageToFindSessionThroughSCF_1321_LEVEL))
            logger.log(JeusMessage_Session_Distributed.SendingMessageToFindSessionThroughSCF_1321_LEVEL, JeusMessage_Session_Distributed.SendingMessageToFindSessionThroughSCF_1321, new String[]{getInfo(), message, targetServer});
        sessionSCFService.sendMessage(targetServer, message);
    }

    public String getInfo() {
        // Example: share scope "scopeA" gives "DynamicRemoteWebEngine[scopeA]", which prefixes
        // several log entries.
        return "DynamicRemoteWebEngine[" + managerConfig.getSessionShareScope() + "]";
    }
}
