/*
 * Manages web sessions across a cluster. Each session has one primary server and is copied to a
 * backup server through a remote engine and a backup manager. A request resolves its session ID
 * from the cookie's sticky route. It tries a temporary copy first, then the routed server or that
 * server's backup, then previous backup servers, and, if enabled, the whole cluster. Sessions
 * brought in from elsewhere stay in a temporary map until doUpdateSession sends them back to their
 * primary or backs them up. Two per-thread values carry the session's primary server and a reroute
 * flag from doGetSession to rerouteCookie. The engine and backup manager exist only between
 * doStart and doStop.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineFactory;
import jeus.sessionmanager.servlet.impl.distributed.remote.MultiSyncAggregator;
import jeus.sessionmanager.servlet.impl.distributed.replication.RemoteBackupManager;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedBackupSessionStation;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.ByteArray;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;

public class JeusDistributedWebSessionManager extends JeusWebSessionManager {
    /**
     * The primary server of the session fetched by the current thread.<br/>
     * It is used to reroute the session cookie and is null when no session has been fetched.
     */
    public static final ThreadLocal<String> PersistSessionManagerUpdateServer = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return null;
        }
    };
    /**
     * It's true if the cookie for session should be rerouted. <br/>
     * It is set when the session is fetched from another server or upgraded from the backup.
     */
    private static final ThreadLocal<Boolean> NeedRerouteCookie = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    // Shared scope name to be used as a sessionManager name for login/logout
    private static String SHARED_SCOPE = "domain_shared";

    private static MessageDigest md;

    /**
     * This server's identity. Its server name is compared with each session's primary server to
     * decide whether the session is handled locally or sent elsewhere.
     */
    final SCAddress localId;
    protected DistributedSessionManagerConfig managerConfig;
    DynamicRemoteWebEngine dynamicRemoteEngine;
    RemoteBackupManager remoteBackupManager;
    /**
     * Holds copies of sessions whose primary is another server. doStop clears it and sets it to
     * null, which is why most callers check isStarted first.
     */
    private AdvancedBackupSessionStation backupStation;

    /**
     * Holds sessions activated from another server or from backup, keyed by internal ID.
     * doGetSession checks it before any remote lookup. doUpdateSession removes an entry once no
     * request still uses that session, and changeSessionId moves an entry to its new key.
     */
    private final Map<String, WebSession> temporarilyCopiedSessions = new ConcurrentHashMap<>();
    /**
     * Maps an internal ID to the monitor of the single thread fetching that session from
     * elsewhere. Other threads asking for the same ID wait on that monitor instead of sending
     * their own requests.
     */
    protected final ConcurrentMap<String, RemoteSessionJobMonitor> remoteSessionJobMonitors = new ConcurrentHashMap<>();

    /**
     * A one-shot latch. Once done is true it stays true, so any thread calling waitDone afterwards
     * returns at once.
     */
    static class RemoteSessionJobMonitor {
        private boolean done = false;

        public synchronized void waitDone() {
            try {
                // The loop re-checks the flag after each wakeup, so a spurious wakeup cannot end
                // the wait early. An interrupt ends the wait and restores the interrupt flag, so
                // the caller may continue before the job is done.
                while (!done)
                    wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void done() {
            if (!done) {
                done = true;
            }
            // Wakes every waiting thread, not just one. All threads waiting on the same internal
            // ID must go on to read the temporary map.
            notifyAll();
        }
    }

    /**
     * Creates both stations from the configuration. The remote engine and backup manager are not
     * created here but in doStart. The inherited localStation is replaced with the advanced
     * station, which doGetSession later casts to call activate.
     */
    public JeusDistributedWebSessionManager(
            String managerName, SessionFactory sessionFactory, ServletContextConfig sessionConfig, DistributedSessionManagerConfig managerConfig) {
        super(managerName, sessionFactory, sessionConfig, managerConfig);

        this.localId = new SCAddress(managerConfig);

        localStation = new AdvancedLocalSessionStation(sessionConfig, managerConfig);
        backupStation = new AdvancedBackupSessionStation(managerConfig);

        this.managerConfig = managerConfig;

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionRoutingInit_1102_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.SessionRoutingInit_1102_LEVEL, JeusMessage_Session_Distributed.SessionRoutingInit_1102,
                    new String[] { getInfo(), localId.toString(), localId.toString() });
        }
    }

    /**
     * Starts the remote engine and the backup manager.
     *
     * @param param
     *            The start parameter Object
     */
    @Override
    protected void doStart(Object[] param) throws Throwable {
        // The superclass start runs first. The remote engine and backup manager are then built on
        // top of the started manager.
        super.doStart(param);

        String scope = managerConfig.getSessionShareScope();

        // backup communication engine init
        if (dynamicRemoteEngine == null) {
            dynamicRemoteEngine = DynamicRemoteWebEngineFactory.createRemoteEngine(scope, managerConfig);
            dynamicRemoteEngine.registerSessionManager(this);
            dynamicRemoteEngine.start(param);
        }

        // backup manager init
        if (remoteBackupManager == null) {
            // Built after the engine because it sends its backups through dynamicRemoteEngine.
            remoteBackupManager = new RemoteBackupManager(localId, dynamicRemoteEngine, managerConfig);
        }

        // A positive value makes the start block for that many seconds. For example, 5 gives
        // Thread.sleep(5000). An interruption or other exception during the sleep is only logged,
        // and the start still completes.
        int waitingSecForStableClusterStatus = managerConfig.getProperty("jeus.sessionmanager.cluster.stable.waiting.sec", Integer.class);
        if (waitingSecForStableClusterStatus > 0) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerInitDelayStart_1103_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.SessionManagerInitDelayStart_1103_LEVEL, JeusMessage_Session_Distributed.SessionManagerInitDelayStart_1103,
                        new String[] { getInfo(), String.valueOf(waitingSecForStableClusterStatus) });
            }

            // waiting certain second for the all nodes ready to communicate in the cluster
            try {
                Thread.sleep(waitingSecForStableClusterStatus * 1000);
            } catch(Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerInitDelayException_1184_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.SessionManagerInitDelayException_1184_LEVEL, JeusMessage_Session_Distributed.SessionManagerInitDelayException_1184,
                            new String[] { getInfo(), e.getMessage() });
                }
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerInitDelayDone_1104_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionManagerInitDelayDone_1104_LEVEL, JeusMessage_Session_Distributed.SessionManagerInitDelayDone_1104,
                        new String[] { getInfo(), String.valueOf(waitingSecForStableClusterStatus) });
            }
        }
    }

    /*
        1) 다른 서버로부터 가져온 세션
            로컬에 복사하지 않고, TemporarilyCopiedSession으로 처리
            ID 바꾸고, temporarilyCopiedSessions 재설정

        2) LocalSession 의 경우
            부모의 changeSessionId()를 호출해서 새로운 ID 생성
    */
    @Override
    public String changeSessionId(WebSession session) {
        // The cast assumes every session given here is distributable. Whether the session is local
        // depends only on its primary server name, not on where the request arrived.
        JeusDistributableWebSession distributableWebSession = (JeusDistributableWebSession) session;
        boolean isLocalSession = localId.getServerName().equals(distributableWebSession.getPrimaryServer());
        String newId;

        // if the primary server of the session is the local server, ...
        if (isLocalSession) {
            // For a local session the superclass makes the new ID. Any temporary-map entry under
            // the old internal ID is dropped, so later lookups find the session in the local
            // station.
            newId = super.changeSessionId(session);
            temporarilyCopiedSessions.remove(distributableWebSession.getOldInternalId());
        } else {
            // add new id
            // remove old from temporarilyCopiedSessions

            synchronized (session) {
                newId = generateSessionId();
                session.changeSessionId(newId);
                temporarilyCopiedSessions.remove(distributableWebSession.getOldInternalId());
                temporarilyCopiedSessions.put(newId, session);
                // Returns what the session reports after the change, not the raw generated value.
                newId = session.getId();
            }
        }

        return newId;
    }

    @Override
    protected void doStop(Object[] param) throws Throwable {
        // The backup manager sends through the engine, so it is destroyed before the engine is
        // unregistered and destroyed. The backup station and the superclass stop come last.
        if(remoteBackupManager != null) {
            remoteBackupManager.destroy();
            remoteBackupManager = null;
        }

        if(dynamicRemoteEngine != null) {
            dynamicRemoteEngine.unRegisterSessionManager(this);

            String scope = managerConfig.getSessionShareScope();
            DynamicRemoteWebEngineFactory.destroyRemoteEngine(scope);
            dynamicRemoteEngine = null;
        }

        if(backupStation != null) {
            backupStation.clear();
            backupStation = null;
        }

        super.doStop(param);
    }

    /**
     * Overrides the superclass step with an empty body, so stopping does no per-session handling
     * here.
     */
    @Override
    protected void handleSessionsForStop() {
    }

    /**
     * Scavenges local sessions, then backups, then checks the backup threads. When a primary
     * server name is configured, it also asks the engine to take over. Any Throwable ends the run
     * silently and skips the remaining steps, so one failure never stops the scavenger itself.
     */
    @Override
    public void doScavenge() {
        try {
            scavengeLocal();
            scavengeBackup();

            // backup threads check.
            remoteBackupManager.checkBackupThread();

            if (managerConfig.getPrimaryServerName() != null) {
                if (dynamicRemoteEngine != null) {
                    dynamicRemoteEngine.takeOver(true);
                }
            }
        } catch (Throwable e) {
            // ignore it
        }
    }

    /**
     * Requests the given server to perform a session dump backup.
     * @param applicationName the application to replicate sessions
     * @param primaryServer the server which receives the request
     */
    @Override
    protected void doRequestSessionDumpBackup(String applicationName, String primaryServer) {
        // A null or empty server means there is nobody to ask, so nothing is sent.
        if(primaryServer == null || primaryServer.isEmpty()) {
            return;
        }

        // the request will be received by remote server and followings are done -> performSessionDumpBackup()
        // 1. get the local primary station
        // 2. start remotebackup threads
        // 3. invoke the dumped backup -> addBackupSession()

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                SessionNetworkConstants.REQUEST_DUMP_BACKUP,
                isSharedSessionManager() ? primaryServer : applicationName);
        // Shared managers address the packet by the target server's name, others by the
        // application name. The request is logged only when the engine exists and accepted it.
        if (dynamicRemoteEngine != null && dynamicRemoteEngine.requestSessionDumpBackup(primaryServer, sendPacket)) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackup_3115_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.RequestDumpBackup_3115_LEVEL, JeusMessage_Session_Distributed.RequestDumpBackup_3115,
                        new String[] { getInfo(), primaryServer });
            }
        }
    }

    @Override
    public String rerouteCookie(String requestedSessionId) {
        // Returns null when the cookie should stay as it is. The reroute flag is consumed here, so
        // even when the method returns null afterwards the flag is already false for the next
        // call.
        StickyRouter stickyRouter = getSessionConfig().getStickyRouter();
        if (!NeedRerouteCookie.get()) {
            return null;
        }
        NeedRerouteCookie.set(false);
        String updateServer = PersistSessionManagerUpdateServer.get();
        String domainName = JeusEnvironment.currentServerContext().getDomainName();
        // Both the session's primary server and the requested ID are needed. For example, domain
        // "d" and server "s2" give the router value "d/s2", and its encoded form becomes the
        // suffix.
        if (updateServer != null && requestedSessionId != null) {
            updateServer = domainName + "/" + updateServer;
            String updateServerSuffix = stickyRouter.encodeSticky(updateServer);
            // If the cookie already carries that suffix, the route is current and no new ID is
            // made.
            if (requestedSessionId.endsWith(updateServerSuffix)) {
                return null;
            }

            // update cookie with new jroute value
            String newId = stickyRouter.augment(requestedSessionId, "." + updateServerSuffix);
            if (logger.isLoggable(JeusMessage_Session_Default.SessionReroutingCookie_7100_LEVEL)) {
                // Used only for the log. The text after the first '.' is decoded as the old route.
                // "NULL" is logged when there is no dot, when the dot is the first character, or
                // when nothing follows it.
                int pos = requestedSessionId.indexOf('.');
                String beforeSticky;
                if (pos <= 0) { beforeSticky = "NULL"; }
                else {
                    beforeSticky = requestedSessionId.substring(pos+1);
                    if (!beforeSticky.isEmpty()) {
                        beforeSticky = stickyRouter.decodeSticky(beforeSticky);
                    }
                    else {
                        beforeSticky = "NULL";
                    }
                }
                    logger.log(JeusMessage_Session_Default.SessionReroutingCookie_7100_LEVEL,
                            JeusMessage_Session_Default.SessionReroutingCookie_7100,
                            new Object[]{requestedSessionId, newId, beforeSticky, updateServer});
            }
            return newId;
        }
        return null;
    }

    @Override
    protected void doDestroySession(WebSession session) {
        // Removes the session everywhere it is kept: the local station, the backup station, and
        // the remote primary or backup server.
        removeSession((JeusWebSession) session);
    }

    /**
     * 새 세션을 생성한다.
     *
     * @param sessionId session ID to create
     * @return 세션
     */
    @Override
    protected WebSession doCreateSession(ServletContextConfig sessionConfig, String sessionId) {
        // The factory must produce distributable sessions for the cast to hold. Creation, last
        // access and the third time are all set to the same instant, using the manager's default
        // maximum inactive interval.
        JeusDistributableWebSession session = (JeusDistributableWebSession)sessionFactory.createSession(sessionConfig);
        long creationTime = System.currentTimeMillis();

        session.setSessionId(sessionId);
        session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
        session.setNewStatus(true);
        // A new session is always owned by this server, so later updates back it up locally
        // instead of sending it elsewhere.
        session.setPrimaryServer(localId.getServerName());

        // session added to local session station.
        addSession(sessionId, session);

        return session;
    }

/*
    입력된 ID의 세션을 찾는 순서
    1. 임시로 복사된 세션
    2. 쿠키의 sticky 정보가 가리키는 서버 (로컬, 원격 primary, 또는 그 서버의 백업)
    3. 이전 백업 서버들
    4. fullsearch timeout이 설정된 경우 클러스터 전체 서버

    같은 세션 ID를 여러 스레드가 동시에 요청하면 하나의 스레드만 원격에서 가져오고
    나머지는 그 작업이 끝날 때까지 기다린 후 임시로 복사된 세션을 사용한다.
*/
    @Override
    protected WebSession doGetSession(String externalSessionId) {
        StickyRouter stickyRouter = sessionConfig.getStickyRouter();
        // Lookups and maps use the internal ID, which is the cookie ID without its sticky suffix.
        String internalId = stickyRouter.strip(externalSessionId);

        // Cleared first so a value left by an earlier request on this thread cannot reroute the
        // cookie when this lookup finds nothing.
        PersistSessionManagerUpdateServer.set(null);

        String requestedServerName = stickyRouter.getStickyServerName(externalSessionId);
        // An ID without routing information is never looked up. It is logged and treated as a
        // missing session.
        if (requestedServerName == null) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181_LEVEL, JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181,
                        new String[] { getInfo(), localId.toString(), externalSessionId });
            }
            return null;
        }

        // A session already activated from elsewhere is reused without any network call.
        WebSession temporarySession = getTemporarilyCopiedSession(internalId);
        if (temporarySession != null) {
            return temporarySession;
        }

        // to prevent waiting on every remote get session job for each one request unnecessarily
        // if a remote get session job is in progress already, it will wait until the other one is done.
        RemoteSessionJobMonitor ideal = new RemoteSessionJobMonitor();
        // putIfAbsent returns null only to the thread that inserted its monitor. That thread
        // becomes the one that runs the lookup.
        RemoteSessionJobMonitor reality = remoteSessionJobMonitors.putIfAbsent(internalId, ideal);
        if (reality == null) {
            reality = ideal;
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.GetLockSession_1322_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.GetLockSession_1322_LEVEL, JeusMessage_Session_Distributed.GetLockSession_1322,
                    internalId, reality);
        }

        // Another thread is already fetching this ID. After waiting, this thread uses whatever
        // that thread left in the temporary map. The result is null if the other thread found
        // nothing or the entry was removed in the meantime.
        if (ideal != reality) {
            // it means, some other threads are already doing the remote activation for this internalId.
            // wait until the job of the other threads are done, and use their result object.
            reality.waitDone();

            if (logger.isLoggable(JeusMessage_Session_Distributed.WaitingToGetLockSession_1323_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.WaitingToGetLockSession_1323_LEVEL, JeusMessage_Session_Distributed.WaitingToGetLockSession_1323,
                        internalId, reality);
            }
            return getTemporarilyCopiedSession(internalId);
        }

        JeusDistributableWebSession session;
        try {
            if (logger.isLoggable(JeusMessage_Session_Distributed.GettingLockSession_1324_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.GettingLockSession_1324_LEVEL, JeusMessage_Session_Distributed.GettingLockSession_1324,
                        internalId, reality);
            }

            // Asks the server named in the route first. That may be this server, the remote
            // primary, or, if the primary is down, its backup.
            session = getSessionFromServer(requestedServerName, internalId);
            if (session == null) {
                // If the routed server fails, the previous backup servers of that server are
                // collected in the engine's order. They are then all asked at once.
                List<String> candidates = new ArrayList<>();
                if (dynamicRemoteEngine != null) {
                    Iterator serverIterator = dynamicRemoteEngine.getPreviousBackupIterator(requestedServerName);
                    if (serverIterator != null) {
                        while (serverIterator.hasNext()) {
                            String backupServer = (String) serverIterator.next();
                            candidates.add(backupServer);
                        }
                    }
                }
                session = getSessionFromServers(internalId, candidates);
                // those servers are asked on pool threads: the cookie is marked for rerouting on this one
                NeedRerouteCookie.set(session != null);
            }
            if (session == null) {
                // A positive timeout enables a last broadcast to every current cluster member.
                // Zero or below skips it.
                int fullSearchTimeout = managerConfig.getProperty("jeus.sessionmanager.distributed.fullsearch.timeout", Integer.class);
                if (fullSearchTimeout > 0) {
                    // If the session could not be found from above approaches
                    // Search again from all cluster members
                    if (logger.isLoggable(JeusMessage_Session_Distributed.StartFindSessionFromRemoteAllServer_1331_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.StartFindSessionFromRemoteAllServer_1331_LEVEL, JeusMessage_Session_Distributed.StartFindSessionFromRemoteAllServer_1331,
                                new String[] { getInfo(), externalSessionId });
                    }
                    // find alive session from remote servers
                    session = getSessionFully(internalId);
                    NeedRerouteCookie.set(session != null);
                }
            }

            if (session != null) {
                // A primary that is local plus the remote-passivated mark is the state
                // getSessionFromServer sets after taking a session from this server's backup
                // station. Such a session is upgraded into the local station and backed up at
                // once.
                if (localId.getServerName().equals(session.getPrimaryServer())) {
                    if (session.isRemotePassivated()) {
                        if(logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL)) {
                            logger.log(
                                    JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL, JeusMessage_Session_Distributed.BackupSessionUpgrade_3118,
                                    session.getInternalId());
                        }
                        // It should be backed up immediately when the upgraded session is accessed.
                        // It prevents that two servers have primary sessions
                        session.setNeedUpdate(true);
                        NeedRerouteCookie.set(true);
                        addSession(session);
                    }
                }
                // If activation throws, the session is invalidated and null is returned. The
                // finally block still releases any waiting threads.
                try {
                    ((AdvancedLocalSessionStation) localStation).activate(session);
                } catch (Exception e) {
                    session.invalidateInternal();
                    return null;
                }
                // Stored before the finally block signals the monitor, so waiting threads find the
                // session when they wake.
                temporarilyCopiedSessions.put(internalId, session);
                if (!Objects.equals(localId.getServerName(), session.getPrimaryServer())) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundRemoteServer_1305_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.SessionFoundRemoteServer_1305_LEVEL, JeusMessage_Session_Distributed.SessionFoundRemoteServer_1305,
                                new String[] { getInfo(), internalId, session.getPrimaryServer() });
                    }
                }
                // Records the primary server so rerouteCookie can point the cookie at it.
                PersistSessionManagerUpdateServer.set(session.getPrimaryServer());
            }
        } finally {
            // Removes the monitor only if it is still this thread's own. Only then are the waiting
            // threads notified.
            if (remoteSessionJobMonitors.remove(internalId, reality)) {
                if( logger.isLoggable(JeusMessage_Session_Distributed.TryingToGetLcokSession_1325_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.TryingToGetLcokSession_1325_LEVEL, JeusMessage_Session_Distributed.TryingToGetLcokSession_1325, internalId, ideal);
                }
                reality.done(); // Notify all threads
            }
        }

        // Sessions rebuilt from serialized form may lack the context configuration. It is filled
        // in after the monitor is released.
        if ((session != null) && (session.getServletContextConfig() == null)) {
            session.setServletContextConfig(sessionConfig);
        }
        return session;
    }

    /**
     * 클러스터 멤버 전체에 해당 세션을 brute-force 탐색하는 로직
     */
    JeusDistributableWebSession getSessionFully(String internalId) {
        // The local server is removed from the set, since it was already searched when the route
        // named it.
        Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
        currentServerSet.remove(localId.getServerName());

        if( !currentServerSet.isEmpty() ) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.FindSessionAllCurrentServerInCluster_1310_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.FindSessionAllCurrentServerInCluster_1310_LEVEL, JeusMessage_Session_Distributed.FindSessionAllCurrentServerInCluster_1310,
                        new String[] { getInfo(), currentServerSet.toString() });
            }

            MultiSyncAggregator<String, JeusDistributableWebSession> aggregator =
                    dynamicRemoteEngine.broadcastAndWaitReplyToGetSession(internalId, currentServerSet);
            // Once the wait ends, the aggregator is removed from the engine's map by internal ID.
            // After that, receiveSession finds no aggregator for late replies and drops them.
            dynamicRemoteEngine.multiSyncAggregatorMap.remove(internalId);

            // list sorting
            // 1. 최근에 접근한 세션이 앞에 오도록 내림차순 정렬
            // 2. 1이 동일하면 primary server 이름에 대해 오름차순으로 정렬.
            ArrayList<JeusDistributableWebSession> sessionList = new ArrayList<>(aggregator.getAggregated());
            if ( !sessionList.isEmpty() ) {
                // Example: a session last accessed at 200 on "s3" sorts before one accessed at 100
                // on "s1". On a tie at 200, "s2" sorts before "s3".
                Collections.sort(sessionList, new Comparator<JeusDistributableWebSession>() {
                    @Override public int compare(JeusDistributableWebSession o1, JeusDistributableWebSession o2) {
                        if ( o1.getLastAccessedTime() != o2.getLastAccessedTime() ) {
                            // descending order
                            return Long.compare(o2.getLastAccessedTime(), o1.getLastAccessedTime());
                        }
                        return o1.getPrimaryServer().compareTo(o2.getPrimaryServer());
                    }
                });

                // get first session to take over after sorting
                JeusDistributableWebSession remoteSession = sessionList.get(0);
                // Only the first session after sorting is validated. If it is invalid, the result
                // is null and no other copy is tried.
                if (validate(remoteSession)) {
                    return remoteSession;
                }
            }
        }
        return null;
    }

    /**
     * Only reads the temporary map. The log records a hit, and a miss returns null silently.
     */
    private WebSession getTemporarilyCopiedSession(String internalId) {
        WebSession temporarySession = temporarilyCopiedSessions.get(internalId);
        if (temporarySession != null) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.FindCopiedSession_1326_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.FindCopiedSession_1326_LEVEL, JeusMessage_Session_Distributed.FindCopiedSession_1326, internalId );
            }
        }
        return temporarySession;
    }


    /**
     * 세션을 갱신한다.
     *
     * @param sessionToUpdate   The session to be updated.
     * @param synchronousSending If it is true, sending updated session will be
     *                     synchronously done. Otherwise, asynchronously.
     *
     */
    @Override
    protected void doUpdateSession(WebSession sessionToUpdate, boolean synchronousSending) throws Exception {
        // Both per-thread values are reset at the end of each request, so the next request on this
        // thread starts clean.
        PersistSessionManagerUpdateServer.set(null);
        NeedRerouteCookie.set(false);

        if (!isStarted()) {
            return;
        }

        if (!(sessionToUpdate instanceof JeusDistributableWebSession)) {
            // should at least be a JeusDistributableWebSession
            return;
        }

        // if expired, no need to do something.
        if (sessionToUpdate.isExpired()) {
            return;
        }

        // sent to the primary server if the primary server is not local.
        JeusDistributableWebSession distSession = (JeusDistributableWebSession) sessionToUpdate;

        // mark the session to be updated according to the backup level
        switch (managerConfig.getBackupLevelInt()) {
            // GET marks a full update only when the session was read during the request. ALL
            // always marks one. ACCESS marks an access-only update when some attribute was
            // accessed. Any other level marks nothing, so only the sending or backup below
            // happens.
            case DistributedSessionManagerConfig.BACKUP_LEVEL_GET:
                if (distSession.getAccess()) {
                    distSession.setNeedUpdate(true);
                }
                break;
            case DistributedSessionManagerConfig.BACKUP_LEVEL_ALL:
                distSession.setNeedUpdate(true);
                break;
            case DistributedSessionManagerConfig.BACKUP_LEVEL_ACCESS:
                if (!distSession.getAccessedAttributeSet().isEmpty()) {
                    distSession.setNeedUpdateOnlyAccess(true);
                }
                break;
            default:
                break;
        }

        String primaryServer = distSession.getPrimaryServer();
        // The session belongs to another server. It is serialized and sent there, addressed by
        // server name for shared managers and by this manager's name otherwise.
        if ((primaryServer != null) && !primaryServer.equals(localId.getServerName())) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.StartUpdateSession_3116_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.StartUpdateSession_3116_LEVEL, JeusMessage_Session_Distributed.StartUpdateSession_3116,
                        primaryServer);
            }

            // make a packet to be sent.
            List<ByteArray> serializedSession = new ArrayList<>();
            try {
                // If serialization fails, the method returns. The temporary copy stays in the map
                // and keeps serving later requests.
                distSession.serializeSessionForReplication(serializedSession, false);
            } catch (Exception e) {
                if(logger.isLoggable(JeusMessage_Session_Distributed.SerializeFailedForUpdate_3190_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.SerializeFailedForUpdate_3190_LEVEL, JeusMessage_Session_Distributed.SerializeFailedForUpdate_3190,
                            primaryServer);
                }
                return;
            }

            SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                    SessionNetworkConstants.UPDATE_SESSION,
                    isSharedSessionManager() ? primaryServer : localId.getSmName(), serializedSession);

            // send updated session to the primary server.
            if (dynamicRemoteEngine != null && !dynamicRemoteEngine.updateSession(primaryServer, sendPacket)) {
                if(logger.isLoggable(JeusMessage_Session_Distributed.UpdateSessionFailed_3191_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.UpdateSessionFailed_3191_LEVEL, JeusMessage_Session_Distributed.UpdateSessionFailed_3191, primaryServer);
                }
                return;
            }

            // if session id changed after updates, it should be also removed from the remote server.
            if (distSession.hasSessionIdChanged()) {
                if( logger.isLoggable(JeusMessage_Session_Distributed.SessionIdChangedAndUpdated_1329_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionIdChangedAndUpdated_1329_LEVEL,
                            JeusMessage_Session_Distributed.SessionIdChangedAndUpdated_1329,
                            distSession.getOldInternalId(), distSession.getInternalId());
                }
                destroyRemoteSession(distSession.getPrimaryServer(), distSession.getOldInternalId());
                // it means that session id has been replicated
                distSession.setOldInternalId(null);
            }

            if(logger.isLoggable(JeusMessage_Session_Distributed.UpdateSessionDone_3117_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.UpdateSessionDone_3117_LEVEL, JeusMessage_Session_Distributed.UpdateSessionDone_3117,
                        new String[] { primaryServer, sessionToUpdate.getInternalId() });
            }

            // it can be removed from the temporarily copied sessions.
            // to avoid removing another session, it should be checked again
            synchronized (temporarilyCopiedSessions) {
                if (sessionToUpdate.getConcurrentAccessCount() == 0) {
                    if ( temporarilyCopiedSessions.remove(sessionToUpdate.getInternalId()) != null ) {
                        if ( logger.isLoggable(JeusMessage_Session_Distributed.CopiedSessionRemoved_1327_LEVEL)) {
                            logger.log(
                                    JeusMessage_Session_Distributed.CopiedSessionRemoved_1327_LEVEL, JeusMessage_Session_Distributed.CopiedSessionRemoved_1327,
                                    sessionToUpdate.getInternalId());
                        }
                    }
                }
            }
        } else {
            // a local session is found in the local station again once no request uses it
            if (sessionToUpdate.getConcurrentAccessCount() == 0) {
                // The two-argument remove deletes the entry only if it maps to this exact object.
                // A different session stored under the same ID is left alone.
                temporarilyCopiedSessions.remove(sessionToUpdate.getInternalId(), sessionToUpdate);
            }
            // Local sessions are backed up only when a full or access-only update was marked. The
            // marks are cleared after the backup so the next request starts unmarked.
            if (distSession.isNeedUpdate() || distSession.needUpdateOnlyAccess()) {
                // if the session id has changed, the backup with the old id is removed first
                if(distSession.hasSessionIdChanged()) {
                    if( logger.isLoggable(JeusMessage_Session_Distributed.SessionIdChangedAndReplicated_1328_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.SessionIdChangedAndReplicated_1328_LEVEL,
                                JeusMessage_Session_Distributed.SessionIdChangedAndReplicated_1328,
                                distSession.getOldInternalId(), distSession.getInternalId());
                    }
                    // When the ID has changed, the access-only mark is cleared and the copy under
                    // the old ID is removed from this server's backup server. This happens before
                    // the backup under the new ID.
                    distSession.setNeedUpdateOnlyAccess(false);
                    destroyRemoteBackupSession(getBackupServerName(), distSession.getOldInternalId());
                    distSession.setOldInternalId(null);
                }

                remoteBackupManager.backup(distSession, false);
                distSession.setNeedUpdate(false);
                distSession.setGetAccess(false);
            }
        }
    }

    @Override
    protected void doRequestSessionFailback(String applicationName, String requestedFailBackServer) {
        // A null or empty server means nobody is asked. The request is logged only when the engine
        // accepted it.
        if (requestedFailBackServer != null && !requestedFailBackServer.isEmpty()) {
            // request any failed-back sessions to original primary server
            // request is received, followings are done in the receiver
            // 1. get the local primary station which has secondary sessions of the failed-back requesting server
            // 2. start secondary backup thread of remote server
            // 3. invoke the session fail back prepare with the sessions i have -> addFailBackSessions
            // 4. send back the result
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                    SessionNetworkConstants.REQUEST_FAIL_BACK,
                    isSharedSessionManager() ? requestedFailBackServer : applicationName);
            if (dynamicRemoteEngine != null && dynamicRemoteEngine.requestSessionFailBack(requestedFailBackServer, sendPacket)) {
                if(logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBack_3505_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.RequestFailBack_3505_LEVEL, JeusMessage_Session_Distributed.RequestFailBack_3505,
                            new String[] { getInfo(), requestedFailBackServer });
                }
            }
        }
    }

    @Override
    public boolean requestLogin(String userId, String internalSessionId) {
        if (!isStarted()) {
            return false;
        }

        // Managers named after the server share one domain-wide login scope. Other managers use
        // their own name as the scope.
        String scope = getName().equals(localId.getServerName()) ? SHARED_SCOPE : getName();
        LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId);
        boolean result;

        // if result is false, perform afterwards
        if (!(result = dynamicRemoteEngine.requestLogin(loginInformation))) {
            dynamicRemoteEngine.takeOver(false);

            result = dynamicRemoteEngine.requestLogin(loginInformation);
            if ( !result && logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginFailed_4174_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLoginFailed_4174_LEVEL, JeusMessage_Session_Distributed.RequestLoginFailed_4174,
                        userId);
            }
        }

        return result;
    }

    @Override
    public boolean requestLogout(String userId, String internalSessionId) {
        if (!isStarted()) {
            return false;
        }

        String scope = getName().equals(localId.getServerName()) ? SHARED_SCOPE : getName();
        // Built like the login request, with the extra true argument. The same
        // take-over-and-retry-once rule applies.
        LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId, true);
        boolean result;

        // if result is false, perform afterwards
        if (!(result = dynamicRemoteEngine.requestLogout(loginInformation))) {
            dynamicRemoteEngine.takeOver(false);

            result = dynamicRemoteEngine.requestLogout(loginInformation);
            if ( !result && logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutFailed_4177_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLogoutFailed_4177_LEVEL, JeusMessage_Session_Distributed.RequestLogoutFailed_4177,
                        userId);
            }
        }

        return result;
    }

    public int getPassivatedSessionCount() {
        return localStation.getPassivatedSessionCount();
    }

    public String getBackupServerName() {
        // Before start or after stop there is no engine, and an empty string is returned instead
        // of null.
        return (dynamicRemoteEngine != null) ? dynamicRemoteEngine.getBackupServerName() : "";
    }

    public long getPassivationTimeout() {
        // Returns -1 when file storage is off, so callers can tell that no passivation timeout
        // applies.
        if (managerConfig.useFile()) {
            return managerConfig.getPassivationTimeout();
        }
        return -1;
    }

    public void setPassivationTimeout(long timeout) {
        managerConfig.setPassivationTimeout(timeout);
    }

    public long getReadTimeout() {
        return managerConfig.getReadTimeout();
    }

    public void setReadTimeout(long value) {
        managerConfig.setReadTimeout(value);
    }

    public long getConnectTimeout() {
        return managerConfig.getConnectTimeout();
    }

    public void setConnectTimeout(long value) {
        managerConfig.setConnectTimeout(value);
    }

    public boolean useFile() {
        return managerConfig.useFile();
    }

    public String getBackupTableInfo() {
        return (dynamicRemoteEngine != null) ? dynamicRemoteEngine.getBackupTableInfo() : "";
    }

    public String getSharedSessionScope() {
        // Returns the specific-scope name only when the domain is not domain-wide and a specific
        // configuration exists for this cluster name. In every other case it returns the cluster
        // name.
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();

        if (!sessionClusterDescriptor.isDomainWideSessionCluster()) {
            SessionClusterConfigType sessionClusterConfigType = sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(managerConfig.getClusterName());
            if (sessionClusterConfigType != null) {
                return JeusSessionManagerConstants.SPECIFIC_SCOPE_NAME;
            }
        }

        return managerConfig.getClusterName();
    }

    public long getBackupSessionCount() {
        // Returns 0 when not started, because the backup station is null after stop.
        if (isStarted()) return backupStation.getTotalSessionCount();
        else return 0;
    }

    public long getConnectionCount() {
        return (dynamicRemoteEngine != null) ? dynamicRemoteEngine.getConnectionCount() : 0;
    }

    public long getPassivatedBackupSessionCount() {
        if (isStarted()) return backupStation.getPassivatedSessionCount();
        else return 0;
    }

    /**
     * Returns null when the factory makes a session that is not distributable.
     */
    JeusDistributableWebSession createJeusDistributableWebSessionType() {
        JeusWebSession session = (JeusWebSession) sessionFactory.createSession(sessionConfig);
        if(!(session instanceof JeusDistributableWebSession)) {
            return null;
        }
        return (JeusDistributableWebSession) session;
    }

    // asks the given servers concurrently and uses the first session found
    private JeusDistributableWebSession getSessionFromServers(String internalId, List<String> servers) {
        // An empty list gives null without starting any task.
        if(!servers.isEmpty()) {

            if(logger.isLoggable(JeusMessage_Session_Distributed.StartFindSessionFromServers_1306_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.StartFindSessionFromServers_1306_LEVEL, JeusMessage_Session_Distributed.StartFindSessionFromServers_1306,
                        new Object[] { internalId, servers });
            }

            // Each server is wrapped as a separate task calling getSessionFromServer. These tasks
            // run on pool threads, not on the request thread.
            List<Supplier<JeusDistributableWebSession>> suppliers = servers.stream()
                    .map(server -> ((Supplier<JeusDistributableWebSession>) () -> getSessionFromServer(server, internalId)))
                    .collect(Collectors.toList());

            // With non-null as both filters, the first session found completes the result, so a
            // slow server does not delay the answer. If every server returns null, the filtered
            // list is empty and null is returned. join blocks the request thread until then.
            return aggregateAsync(suppliers, Objects::nonNull, Objects::nonNull).join()
                    .stream().findFirst().orElse(null);
        }
        return null;
    }

    /**
     * Runs each supplier with supplyAsync on the default pool. The combined future completes when
     * all suppliers finish, holding their results in input order minus those rejected by
     * onlyMatched. If a supplier throws, joining inside thenApply makes the combined future
     * complete exceptionally, unless an early match completed it first.
     */
    protected static <T> CompletableFuture<List<T>> aggregateAsync(List<Supplier<T>> suppliers
            , Predicate<T> onlyMatched   // null이면 그냥 모든게 match
            , Predicate<T> onlyFirstMatched   // null이면 모두기다림
    ) {
        List<CompletableFuture<T>> futures = suppliers.stream()
                .map(CompletableFuture::supplyAsync)
                .collect(Collectors.toList());
        CompletableFuture<List<T>> futureOfAll = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> futures.stream()
                        .map(CompletableFuture::join)
                        .filter(t -> {
                            if (onlyMatched != null) {
                                return onlyMatched.test(t);
                            }
                            return true;
                        })
                        .collect(Collectors.toList())
                );
        AtomicReference<CompletableFuture<List<T>>> futureOfAllRef = new AtomicReference<>(futureOfAll);
        // With a first-match test, every result is checked as it arrives. Example: servers A, B
        // and C, where B answers first with a session. The combined future completes right away
        // with a one-element list holding B's session.
        if (onlyFirstMatched != null) {
            futures.forEach(f -> f.thenAccept(result -> {
                if(onlyFirstMatched.test(result) && !futureOfAll.complete(Collections.singletonList(result))) {
                    futureOfAllRef.compareAndSet(futureOfAll, CompletableFuture.completedFuture(Collections.singletonList(result)));
                }
            }));
        }
        return futureOfAllRef.get();
    }

    /**
     * For this server, looks only in the local station without activation. For another server, a
     * live server is asked for its primary copy. If that server is down, its backup server is
     * tried, and null is returned when none is known or the backup is down too.
     */
    protected JeusDistributableWebSession getSessionFromServer(String server, String internalId) {
        JeusDistributableWebSession session = null;
        String thisServer = localId.getServerName();
        if (thisServer.equals(server)) {
            session = getLocalSession(internalId, false);
            if(session != null) {
                if(logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundLocal_1301_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.SessionFoundLocal_1301_LEVEL, JeusMessage_Session_Distributed.SessionFoundLocal_1301,
                            getInfo(), internalId);
                }
            }
            return session;
        }

        if(logger.isLoggable(JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302_LEVEL, JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302,
                    new String[] { getInfo(), internalId });
        }

        if (dynamicRemoteEngine.isServerAlive(server)) {
            // 원본서버가 살아있으면 원본서버의 primary 에서 가져온다.
            if(logger.isLoggable(JeusMessage_Session_Distributed.StartFindPrimarySession_1307_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.StartFindPrimarySession_1307_LEVEL, JeusMessage_Session_Distributed.StartFindPrimarySession_1307,
                        new Object[] { internalId, server });
            }

            // The remote copy comes back with this server recorded as its primary. See
            // getRemoteSession.
            session = getRemoteSession(server, internalId, false);
        } else {
            // 원본서버가 죽었으므로 원본서버의 백업 서버에서 세션을 찾는다.
            String backupServer = dynamicRemoteEngine.getBackupServer(server);
            if (backupServer != null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.StartFindBackupSession_1308_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.StartFindBackupSession_1308_LEVEL, JeusMessage_Session_Distributed.StartFindBackupSession_1308,
                            new Object[] { internalId, backupServer, server });
                }
                // This server is the backup of the down primary. The copy is taken out of the
                // backup station. Marking it local and remote-passivated makes doGetSession
                // upgrade it to a local primary and back it up.
                if (backupServer.equals(localId.getServerName())) {
                    // 로컬에 백업된 세션을 가져온다.
                    session = getLocalBackupSession(internalId, true);
                    if (session != null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundBackupStore_1304_LEVEL)) {
                            logger.log(
                                    JeusMessage_Session_Distributed.SessionFoundBackupStore_1304_LEVEL, JeusMessage_Session_Distributed.SessionFoundBackupStore_1304,
                                    new String[] { getInfo(), internalId });
                        }
                        session.setPrimaryServer(localId.getServerName());
                        session.setRemotePassivated(true);
                    }
                } else if (dynamicRemoteEngine.isServerAlive(backupServer)) {
                    // 백업 서버의 backup 에서 백업된 세션을 가져온다.
                    session = getRemoteSession(backupServer, internalId, true);
                }
            }
        }
        return session;
    }

    /**
     * 다른 서버의 세션을 얻어온다.
     * @param server 세션이 있는 서버명
     * @param internalId 얻고자 하는 세션의 인터널아이디
     * @param fromBackup 백업 저장소에서 얻어올지 여부
     * @return 세션
     */
    protected JeusDistributableWebSession getRemoteSession(String server, String internalId, boolean fromBackup) {
        JeusDistributableWebSession session;

        if (dynamicRemoteEngine != null) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.GettingRemoteSession_1309_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.GettingRemoteSession_1309_LEVEL, JeusMessage_Session_Distributed.GettingRemoteSession_1309,
                        new Object[] { internalId, fromBackup, server });
            }

            // The request carries the internal ID as bytes in the platform default charset. Shared
            // managers address it by server name, others by this manager's name.
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                    SessionNetworkConstants.FIND_SESSION,
                    isSharedSessionManager() ? server : localId.getSmName(), new ByteArray(internalId.getBytes()));
            if (fromBackup) {
                sendPacket.setFlag(SessionNetworkConstants.FROM_BACKUP);
            }
            // send a packet, and get remote session
            if (dynamicRemoteEngine != null) {

                SessionPacket receivePacket = dynamicRemoteEngine.getRemoteSession(getName(), server, sendPacket, internalId);
                if (receivePacket != null) {
                    // This reply code is what findSession sends when the remote manager is not
                    // started. It is logged, and null is returned.
                    if (receivePacket.getOpcode() == SessionNetworkConstants.FIND_SESSION + SessionNetworkConstants.EREPLY) {
                        if(logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                            logger.log(
                                    JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                                    new String[] { localId.toString(), server });
                        }
                    } else {
                        // make a session using the received contents.
                        List<ByteArray> contentsList = receivePacket.getContentsList();
                        // An empty reply means the remote had no valid session or could not
                        // serialize it. This method returns null in that case.
                        if (contentsList != null && !contentsList.isEmpty()) {
                            session = createJeusDistributableWebSessionType();
                            try {
                                MemoryReplicateSession memoryReplicateSession = MemoryReplicateSession.getMemoryReplicateSession(contentsList);
                                session.initByMemoryReplicateSession(memoryReplicateSession);

                                // update primary server to the remote one.
                                session.setPrimaryServer(server);
                                // all changed sessions from the remote server should be updated.
                                session.setNeedUpdate(true);
                                // Set on the calling thread. When this runs on a pool thread from
                                // getSessionFromServers, doGetSession sets the flag itself.
                                NeedRerouteCookie.set(true);
                                return session;
                            } catch (Exception e) {
                                if(logger.isLoggable(JeusMessage_Session_Distributed.GetSessionFailed_1383_LEVEL)) {
                                    logger.log(
                                            JeusMessage_Session_Distributed.GetSessionFailed_1383_LEVEL, JeusMessage_Session_Distributed.GetSessionFailed_1383,
                                            new String[] { localId.toString(), internalId, server },
                                            e);
                                }
                                return null;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 로컬 백업 저장소에서 세션을 가져온다.
     * @param internalId 얻고자 하는 세션의 인터널아이디
     * @return 얻고자 하는 세션. 없으면 null 반환
     */
    private JeusDistributableWebSession getLocalBackupSession(String internalId, boolean remove) {
        // Returns null when not started, when the backup station has no copy, or when the factory
        // makes a non-distributable session. With remove true, the copy is taken out of the backup
        // station.
        if (!isStarted()){
            return null;
        }
        MemoryReplicateSession byteSession = backupStation.getSession(internalId, remove);
        if (byteSession == null) {
            return null;
        }

        // new session instance to be used.
        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
        if (session == null) {
            return null;
        }

        // initialize the instance according to the memory replicated session.
        session.initByMemoryReplicateSession(byteSession);
        return session;
    }

    /**
     * Gets an upgraded session from the backup station.
     * @param serverName the server name
     * @param internalId the id of upgraded session
     * @return an session to use or null
     */
    private JeusDistributableWebSession getUpgradeSession(String serverName, String internalId) {
        // Reads the backup copy of a session owned by the given server, allowing for passivated
        // entries. The file-passivated mark is carried over to the new session.
        if (!isStarted()) {
            return null;
        }
        MemoryReplicateSession byteSession = backupStation.getSessionWithPassivation(serverName, internalId);
        if (byteSession == null) {
            return null;
        }

        // new session instance to be used.
        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
        if (session == null) {
            return null;
        }

        // initialize the instance according to the memory replicated session.
        session.initByMemoryReplicateSession(byteSession);
        if (byteSession.isFilePassivated()) {
            session.setFilePassivated(true);
        }

        return session;
    }

    private void removeSession(JeusWebSession session) {
        if (session == null) {
            return;
        }
        String internalId = session.getInternalId();

        // The local and backup-station copies are removed first. Then the copy on another server
        // is removed.
        removeSession(internalId);
        removeBackupSession(internalId);

        String primaryServer = null;
        if (session instanceof JeusDistributableWebSession) {
            primaryServer = ((JeusDistributableWebSession) session).getPrimaryServer();
        }

        // If the session belongs to another server, that primary is asked to remove it. Otherwise
        // the copy on this server's own backup server is removed.
        if (primaryServer != null && !primaryServer.equals(localId.getServerName())) {
            destroyFromPrimary(primaryServer, internalId);
        } else if (dynamicRemoteEngine != null) {
            // remove the backup from remote backup server.
            String backupServer = dynamicRemoteEngine.getBackupServerName();
            destroyRemoteBackupSession(backupServer, internalId);
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL, JeusMessage_Session_Distributed.SessionWasRemoved_1314,
                    new String[] { getInfo(), session.getId() });
        }
    }

    private void destroyFromPrimary(String primaryServer, String internalId) {
        // Skipped when not started or when no server is named, since there is nobody to address.
        if (!isStarted() || (primaryServer == null) || primaryServer.isEmpty()) {
            return;
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL, JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316,
                    new String[] { getInfo(), localId.toString(), internalId, primaryServer });
        }
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                SessionNetworkConstants.REMOVE_SESSION,
                isSharedSessionManager() ? primaryServer : localId.getSmName());
        sendPacket.setContentsList(new ByteArray(internalId.getBytes()));
        if (dynamicRemoteEngine != null) {
            dynamicRemoteEngine.removeSession(primaryServer, sendPacket, internalId);
        }
    }

    /**
     * Casts whatever the local station returns. needActivation is passed straight through to the
     * station.
     */
    private JeusDistributableWebSession getLocalSession(String internalId, boolean needActivation) {
        return (JeusDistributableWebSession) localStation.getSession(internalId, needActivation);
    }

    /**
     * Sends the session to the target server.
     * The session is taken from the local primary station, or from the backup station if it is not valid there.
     */
    public boolean replicateSession(String internalId, String targetServer) {
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                SessionNetworkConstants.REPLICATE_SESSION,
                isSharedSessionManager() ? targetServer : localId.getSmName(),
                new ByteArray(internalId.getBytes()));
        // Prefers the local primary copy. If that is missing or invalid, the backup copy is taken
        // out of the backup station.
        JeusDistributableWebSession session = getLocalSession(internalId, false);
        if (!validate(session)) {
            // otherwise, try to get local backup session
            session = getLocalBackupSession(internalId, true);
        }

        if (validate(session)) {
            List<ByteArray> serializedSession = new ArrayList<>();
            try {
                // If serialization fails, the packet is sent with empty contents.
                session.serializeSessionForReplication(serializedSession, false);
                sendPacket.setContentsList(serializedSession);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSerializeFailed_2781_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionSerializeFailed_2781_LEVEL,
                            JeusMessage_Session_Distributed.SessionSerializeFailed_2781, session.getId(), e);
                }
                sendPacket.resetContents();
            }
        } else {
            // With no valid session, the packet carries the ID and the no-session flag. This is
            // the layout receiveSession reads to record an empty answer.
            sendPacket.setContentsList(new ByteArray(internalId.getBytes()));
            sendPacket.setFlag(SessionNetworkConstants.NO_SESSION);
        }

        // Returns true whenever any reply packet arrives, whatever it contains.
        SessionPacket receivePacket = dynamicRemoteEngine.getRemoteSession(getName(), targetServer, sendPacket, internalId);
        return receivePacket != null;

    }

    /**
     * Receives a session from another server.
     * @param receivePacket session packet to get session object to be added.
     * @param from the server from which the session is received
     */
    public void receiveSession(SessionPacket receivePacket, String from) {
        List<ByteArray> contentsList = receivePacket.getContentsList();
        // A packet without contents is ignored.
        if (contentsList == null || contentsList.isEmpty()) {
            return;
        }

        // A no-session answer carries only the ID. It is added as a null entry from the sender, so
        // the waiting broadcast can count this server as answered.
        if ((receivePacket.getFlag() & SessionNetworkConstants.NO_SESSION) != 0) {
            String sessionId = new String(receivePacket.getContent().getArray());
            MultiSyncAggregator<String, JeusDistributableWebSession> aggregator = dynamicRemoteEngine.multiSyncAggregatorMap.get(sessionId);
            if (aggregator != null) {
                aggregator.add(from, null, false);
            }
        } else {
            // create a session object and initialize it with the received contents object.
            JeusDistributableWebSession session = createJeusDistributableWebSessionType();
            try {
                MemoryReplicateSession memoryReplicateSession = MemoryReplicateSession.getMemoryReplicateSession(contentsList);
                session.initByMemoryReplicateSession(memoryReplicateSession);
                // update primary server to the remote one.
                session.setPrimaryServer(from);

                // The session is matched to a waiting broadcast by its internal ID. If
                // getSessionFully has already stopped waiting and removed the aggregator, the
                // session is dropped.
                MultiSyncAggregator<String, JeusDistributableWebSession> aggregator = dynamicRemoteEngine.multiSyncAggregatorMap.get(session.getInternalId());
                if (aggregator != null) {
                    aggregator.add(from, session, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Find a session
     * @param internalId the internal id of session to get
     * @param receivePacket the packet received
     * @param fromBackup whether the request packet is from backup
     * @return a session packet to respond with
     */
    public SessionPacket findSession(String internalId, SessionPacket receivePacket, boolean fromBackup) {
        // A stopped manager answers with the error reply and error code 0. getRemoteSession logs
        // this and returns null.
        if (!isStarted()) {
            // this local server is not started..
            receivePacket.setOpcode(SessionNetworkConstants.FIND_SESSION + SessionNetworkConstants.EREPLY);
            receivePacket.setErrorCode(0);
            return receivePacket;
        }

        JeusDistributableWebSession session;
        boolean upgradeFlag = false;
        // A backup request reads the backup station without removing the copy. Under the upgrade
        // fail-over strategy it falls back to the local primary station. Any valid result is
        // upgraded below.
        if (fromBackup) {
            session = getLocalBackupSession(internalId, false);
            if (session == null
                    && managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE) {
                session = getLocalSession(internalId, false);
            }
            if (validate(session)) {
                upgradeFlag = true;
            } else {
                session = null;
            }
        } else {
            session = getLocalSession(internalId, false);
            if (!validate(session)) {
                session = null;
            }
        }

        // init new packet.
        receivePacket.setOpcode(SessionNetworkConstants.FIND_SESSION + SessionNetworkConstants.REPLY);

        // if validated session is not found, send an empty packet.
        if (session == null) {
            // An empty reply tells the requester that no valid session exists here.
            receivePacket.resetContents();
            return receivePacket;
        }

        // if a session is found, set the contents of the packet.
        List<ByteArray> serializedSession = new ArrayList<>();
        try {
            session.serializeSessionForReplication(serializedSession, false);
            receivePacket.setContentsList(serializedSession);
            // Upgrading makes this server the primary: the session joins the local station and is
            // backed up at once. The backup copy is then dropped. This runs only after
            // serialization succeeded, so a failed reply leaves the backup in place.
            if (upgradeFlag) {
                if(logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL, JeusMessage_Session_Distributed.BackupSessionUpgrade_3118,
                            session.getInternalId());
                }

                // It should be backed up immediately when the upgraded session is accessed.
                // It prevents that two servers have primary sessions
                session.setNeedUpdate(true);
                addSession(session);
                backupStation.removeSession(session.getInternalId());
            }
        } catch (Exception e) {
            // When the serialization is failed, just send a packet with null content.
            receivePacket.resetContents();
        }

        return receivePacket;
    }

    private void addSession(JeusDistributableWebSession session) {
        if (!isStarted())
            return;

        // The session joins the local station before the backup is tried. A failed backup leaves
        // it local and unreplicated.
        addSession(session.getInternalId(), session);

        try {
            remoteBackupManager.backup(session, false);
        } catch (Exception e) {
            // The local session has been added regardless of backup failure
        }
    }

    /**
     * Applies an update sent by another server's doUpdateSession for a session this server owns. A
     * valid copy replaces the local one, with this server as primary, and is backed up again. An
     * invalid copy is removed from the local station.
     */
    public void addSession(List<ByteArray> serializedSessionList, String serverName) {
        if (!isStarted()) {
            return;
        }

        String myBackupServer = getBackupServerName();

        // Get the session
        MemoryReplicateSession updatedSession;
        try {
            updatedSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
        } catch (Exception e) {
            if(logger.isLoggable(JeusMessage_Session_Distributed.ReceiveUpdateSessionFailed_3192_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.ReceiveUpdateSessionFailed_3192_LEVEL, JeusMessage_Session_Distributed.ReceiveUpdateSessionFailed_3192,
                        serverName);
            }
            // A session that cannot be deserialized is logged and ignored. The local copy stays as
            // it was.
            return;
        }

        boolean valid = updatedSession.validate();
        String internalId = updatedSession.getInternalId();
        if (valid) {
            JeusDistributableWebSession session = createJeusDistributableWebSessionType();

            // Create a JeusDistributableWebSession object and set the fields with the deserialized one.
            session.initByMemoryReplicateSession(updatedSession);
            session.setPrimaryServer(localId.getServerName());
            // addSession returns null only when the ID was not yet in the local station. Only that
            // first arrival is logged.
            if (addSession(internalId, session) == null) {
                // when the session is added first time.

                if(logger.isLoggable(JeusMessage_Session_Distributed.UpdateSessionReceive_3119_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.UpdateSessionReceive_3119_LEVEL, JeusMessage_Session_Distributed.UpdateSessionReceive_3119,
                            new String[] { serverName, updatedSession.getInternalId() });
                }
            }

            // backup the updated session.
            try {
                remoteBackupManager.backup(session, false);
            } catch (Exception e) {
                // The local session has been added regardless of backup failure
                if(logger.isLoggable(JeusMessage_Session_Distributed.ReceiveSessionBackupFailed_3193_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ReceiveSessionBackupFailed_3193_LEVEL, JeusMessage_Session_Distributed.ReceiveSessionBackupFailed_3193,
                            myBackupServer, e);
                }
            }
        } else {
            // when the session is not valid.
            removeSession(internalId);
            if(logger.isLoggable(JeusMessage_Session_Distributed.ReceiveUpdateSessionInvalid_3120_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.ReceiveUpdateSessionInvalid_3120_LEVEL, JeusMessage_Session_Distributed.ReceiveUpdateSessionInvalid_3120,
                        new String[] { serverName, updatedSession.getInternalId() });
            }
        }
    }

    private void destroyRemoteSession(String from, String internalId) {
        // Sends a remove request for the primary copy on the given server. Nothing is sent when
        // not started or no server is named.
        if (!isStarted() || (from == null) || from.isEmpty()) {
            return;
        }
        if(logger.isLoggable(JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL, JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316,
                    new String[] { getInfo(), localId.toString(), internalId, from });
        }
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                SessionNetworkConstants.REMOVE_SESSION,
                isSharedSessionManager() ? from : localId.getSmName(),
                new ByteArray(internalId.getBytes()));
        if (dynamicRemoteEngine != null) {
            dynamicRemoteEngine.removeSession(from, sendPacket, internalId);
        }
    }

    private void destroyRemoteBackupSession(String from, String internalId) {
        if (!isStarted() || (from == null) || from.isEmpty()) {
            return;
        }
        if(logger.isLoggable(JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL, JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316,
                    new String[] { getInfo(), localId.toString(), internalId, from });
        }
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(
                SessionNetworkConstants.REMOVE_SESSION,
                isSharedSessionManager() ? from : localId.getSmName(),
                new ByteArray(internalId.getBytes()));
        // The backup flag directs the removal to the receiver's backup store instead of its
        // primary sessions.
        sendPacket.setFlag(SessionNetworkConstants.FROM_BACKUP);
        if (dynamicRemoteEngine != null) {
            dynamicRemoteEngine.removeSession(from, sendPacket, internalId);
        }
    }

    public void addBackupSession(int sessionCount,
                                 List<ByteArray> serializedSessionList,
                                 String targetServer) {
        // Stores sessions that targetServer sends as backups for this server to hold.
        backupStation.addBackupSessions(sessionCount, serializedSessionList, targetServer);
    }

    public void removeBackupSession(String internalId) {
        if (!isStarted()) {
            return;
        }

        backupStation.removeSession(internalId);
    }

    public void performSessionDumpBackup() {
        if (!isStarted()) {
            return;
        }

        // Passes every local session to the backup manager in one dumped backup.
        remoteBackupManager.dumpedBackup(localStation.entrySet());
    }

    public void destroyByGMSNotify(String sessionId) {
        // The session is read with activation. destroyInternal ignores a null result, but the
        // backup copy is removed either way.
        JeusWebSession session = getLocalSession(sessionId, true);
        destroyInternal(session);
        removeBackupSession(sessionId);
    }

    private void destroyInternal(JeusWebSession session) {
        if (session == null) {
            return;
        }
        removeSession(session.getInternalId());
        super.destroyInternal(session);

        JeusDistributableWebSession removalSession = createJeusDistributableWebSessionType();
        // just assign maxInactiveInterval 1
        removalSession.initializeTimes(0, 0, 0, 1);
        removalSession.setSessionId(session.getInternalId());
        try {
            remoteBackupManager.backup(removalSession, false);
        } catch (Exception e) {
            // The exception has been ignored
        }
    }

    private void scavengeLocal() {
        // Also runs while stopping, so sessions can still expire during shutdown.
        if (!isStarted() && !isStopping()) return;

        int totalSessionCount = localStation.getTotalSessionCount();
        if (totalSessionCount <= 0) {
            if(logger.isLoggable(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL, JeusMessage_Session_Default.LocalSessionIsEmpty_2002, getInfo());
            }
            return;
        }

        // scavenge returns the sessions found invalid. For example, a total of 10 with 3 invalid
        // logs 7 valid and 3 invalid.
        List<WebSession> invalidateSessionList = localStation.scavenge(null);
        int invalid = invalidateSessionList.size();
        int valid = totalSessionCount - invalid;

        int activeSessionCount = localStation.getActiveSessionCount();
        int passivatedSessionCount = localStation.getPassivatedSessionCount();

        // When nothing is invalid and nothing is passivated, only a FINE message is written.
        // Otherwise every returned session is invalidated and the summary is logged at the normal
        // level.
        if(invalid <= 0 && passivatedSessionCount <= 0) {
            // fine level
            logger.log(Level.FINE, JeusMessage_Session_Distributed.LocalSessionScavenged_1502,
                    new String[] { managerConfig.getSessionManagerName(), String.valueOf(totalSessionCount),
                            String.valueOf(valid), String.valueOf(invalid), String.valueOf(activeSessionCount),
                            String.valueOf(passivatedSessionCount) });
        } else {
            for(WebSession invalidateSession : invalidateSessionList) {
                ((JeusWebSession)invalidateSession).invalidateInternal();
            }
            if(logger.isLoggable(JeusMessage_Session_Distributed.LocalSessionScavenged_1502_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.LocalSessionScavenged_1502_LEVEL, JeusMessage_Session_Distributed.LocalSessionScavenged_1502,
                        new String[] { managerConfig.getSessionManagerName(), String.valueOf(totalSessionCount),
                                String.valueOf(valid), String.valueOf(invalid), String.valueOf(activeSessionCount),
                                String.valueOf(passivatedSessionCount) });
            }
        }
    }

    private void scavengeBackup() {
        if (!isStarted()) {
            return;
        }
        backupStation.scavenge(null);
    }

    public void performSessionFailback(String targetServer) {
        if (!isStarted()) {
            return;
        }

        // Normally fails back the backup copies this server holds for targetServer. When there are
        // none, it uses the sessions upgraded here while targetServer was down.
        Collection<MemoryReplicateSession> needFailBackSessions = backupStation.getSessionFromServer(targetServer);
        // any upgraded sessions are backed up again on the new secondary server
        if(needFailBackSessions.isEmpty()) {
            needFailBackSessions = new ArrayList<>();
            ArrayList<String> failBackSessionId = backupStation.getUpgradeSessionListFromServer(targetServer);
            for(String internalId : failBackSessionId) {
                JeusDistributableWebSession localSession = getLocalSession(internalId, false);
                if(localSession == null)
                    continue;
                // An upgraded session that has been activated no longer keeps its replicated form.
                // It is serialized again here, and a session that fails this step is skipped.
                MemoryReplicateSession memoryReplicateSession = localSession.getMemoryReplicatedSession();
                if (memoryReplicateSession == null) {
                    // an activated session holds no replicated form any more: serialize it again
                    try {
                        List<ByteArray> serialized = new ArrayList<>();
                        localSession.serializeSessionForReplication(serialized, false);
                        memoryReplicateSession = MemoryReplicateSession.getMemoryReplicateSession(serialized);
                    } catch (Exception e) {
                        continue;
                    }
                }
                // The upgraded session leaves the local station and goes back into the backup
                // station under targetServer. This server then holds it as a backup again.
                removeSession(internalId);

                backupStation.backupLocalSession(targetServer, internalId, memoryReplicateSession);
                needFailBackSessions.add(memoryReplicateSession);
            }
            // The upgrade list is cleared, so a later failback does not send these sessions a
            // second time.
            backupStation.removeUpgradeSessionListFromServer(targetServer);
        }

        if (needFailBackSessions.isEmpty()) {
            // skipped failback by not available.
            if(logger.isLoggable(JeusMessage_Session_Distributed.SkipFailBackByNotAvailable_3511_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.SkipFailBackByNotAvailable_3511_LEVEL, JeusMessage_Session_Distributed.SkipFailBackByNotAvailable_3511,
                        new Object[] { managerName, targetServer });
            }
            return;
        }

        // The backup manager sends the collected sessions to targetServer. addFailBackSessions
        // receives them there.
        remoteBackupManager.failback(targetServer, needFailBackSessions, managerName);
    }

    /**
     * Adds the sessions failed back from the remote server.
     *
     * @param backupCount       backupCount to receive from the remote server.
     * @param serializedSessionList The list of byte array of a session to add.
     * @param serverFrom        The server which sent sessions to add.
     */
    public void addFailBackSessions(int backupCount, List<ByteArray> serializedSessionList, String serverFrom) {
        // Requires the manager to be running, not just started.
        if (!isRunning()) {
            return;
        }

        String myBackupServer = getBackupServerName();
        // Sessions received from this server's own backup server are not backed up again, since
        // that server already holds them.
        boolean needToBackup = !serverFrom.equals(myBackupServer);

        int count = 0;

        // The list is read once for each expected session. If one read fails, the remaining
        // sessions and the final log are skipped.
        for (int i = 0; i < backupCount; i++) {
            MemoryReplicateSession failBackedSession;
            try {
                failBackedSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
            } catch (Exception e) {
                if(logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373_LEVEL, JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373,
                            new String[] { localId.toString(), serverFrom },
                            e);
                }
                return;
            }

            boolean valid = failBackedSession.validate();
            if (valid) {
                JeusDistributableWebSession session = createJeusDistributableWebSessionType();

                // Create a JeusDistributableWebSession object and set the fields with the deserialized one.
                session.initByMemoryReplicateSession(failBackedSession);
                // Only sessions new to the local station are counted. A replaced session and an
                // invalid copy do not change the count.
                if (addSession(session.getInternalId(), session) == null) {
                    if(logger.isLoggable(JeusMessage_Session_Distributed.FailBackSessionReceive_3510_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.FailBackSessionReceive_3510_LEVEL, JeusMessage_Session_Distributed.FailBackSessionReceive_3510,
                                session.getInternalId());
                    }
                    count++;
                }

                // backup them unless the sender is the backup server of this server
                try {
                    if (needToBackup && myBackupServer != null && remoteBackupManager != null) {
                        remoteBackupManager.backup(session, false);
                    }
                } catch (Exception e) {
                    // The local session has been added regardless of backup failure
                    if(logger.isLoggable(JeusMessage_Session_Distributed.FailBackFailedButContinue_3512_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.FailBackFailedButContinue_3512_LEVEL, JeusMessage_Session_Distributed.FailBackFailedButContinue_3512,
                                myBackupServer, e);
                    }
                }
            }
        }

        if(logger.isLoggable(JeusMessage_Session_Distributed.FailBackReceiveDone_3509_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.FailBackReceiveDone_3509_LEVEL, JeusMessage_Session_Distributed.FailBackReceiveDone_3509,
                    new String[] { serverFrom, String.valueOf(count) });
        }
    }

    /**
     * Removes all backup sessions which have no meaning
     */
    @Override
    public void clearAllBackupSessions() {
        if(!isStarted())
            return;
        List<String> primaryList = backupStation.getBackupServerList();

        String myServerName = localId.getServerName();
        // Clears backup copies that no longer belong here. This covers a primary with no backup
        // server while fail-over is enabled, and a primary whose backup is now another server. For
        // example, when "s1" is now backed up by "s3", server "s2" drops its copies from "s1".
        for(String primaryServerName : primaryList) {
            if (dynamicRemoteEngine != null) {
                String backupCurrent = dynamicRemoteEngine.getBackupServer(primaryServerName);
                // the primary server has no backup server any more
                if (managerConfig.getFailOverStrategy() != DistributedSessionManagerConfig.FAIL_OVER_TYPE.NONE) {
                    if ( backupCurrent == null )
                        backupStation.clearAllSessionsFromServer(primaryServerName);
                }
                // the backup server of the primary server is not this server
                if ( backupCurrent != null && !myServerName.equals(backupCurrent) )
                    backupStation.clearAllSessionsFromServer(primaryServerName);
            }
        }
    }

    @Override
    public void removePrimarySession(final String internalId) {
        // The local and backup-station copies are removed at once. The remote backup removal runs
        // on its own thread so the caller does not wait on the network.
        removeSession(internalId);
        removeBackupSession(internalId);

        // 원격 백업 세션 삭제는 별도의 스레드로
        new Thread() {
            @Override
            public void run() {
                if (dynamicRemoteEngine != null) {
                    String backupServer = dynamicRemoteEngine.getBackupServerName();
                    destroyRemoteBackupSession(backupServer, internalId);
                }
            }
        }.start();

        if(logger.isLoggable(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL, JeusMessage_Session_Distributed.SessionWasRemoved_1314,
                    new String[] { getInfo(), internalId });
        }
    }

    /**
     * Registers the failed-down server
     */
    public void addFailedServer( String serverName ) {
        if (dynamicRemoteEngine != null) {
            dynamicRemoteEngine.addFailedServer(serverName);
        }
    }

    /**
     * Upgrades previous backup sessions on the local station to primary sessions of the local server
     * And the upgraded sessions are backed up again on the backup server.
     * @param downedServer the down server name
     */
    public void upgradeBackupSession( String downedServer ) {
        if(logger.isLoggable(JeusMessage_Session_Distributed.UpgradeStarted_4301_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.UpgradeStarted_4301_LEVEL, JeusMessage_Session_Distributed.UpgradeStarted_4301,
                    downedServer);
        }
        // Every backup copy this server holds for the down server is upgraded to a local primary.
        // Without an engine nothing is upgraded.
        Collection<String> collection = backupStation.getSessionIdFromServer(downedServer);
        String backupServer = dynamicRemoteEngine == null ? null : dynamicRemoteEngine.getBackupServerName();

        if (dynamicRemoteEngine != null) {
            Map<String, WebSession> upgradedSessionMap = new HashMap<>();
            ArrayList<String> failBackSessionList = new ArrayList<>();

            for (String internalId : collection) {
                JeusDistributableWebSession session = getUpgradeSession(downedServer, internalId);
                if (session == null)
                    continue;

                // update primary server to this local server.
                session.setPrimaryServer(localId.getServerName());
                addSession(internalId, session);

                if(logger.isLoggable(JeusMessage_Session_Distributed.SessionUpgraded_4302_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.SessionUpgraded_4302_LEVEL, JeusMessage_Session_Distributed.SessionUpgraded_4302,
                            internalId);
                }

                failBackSessionList.add(internalId);
                upgradedSessionMap.put(internalId, session);
            }

            // put upgraded sessions to RemoteBackupManager for backup
            if (!upgradedSessionMap.isEmpty()) {
                try {
                    if (remoteBackupManager != null) {
                        // All upgraded sessions are backed up in one dumped batch. A failure is
                        // only logged, and the sessions stay local.
                        remoteBackupManager.dumpedBackup(upgradedSessionMap.entrySet());
                    }
                    if (logger.isLoggable(JeusMessage_Session_Distributed.UpgradeSessionDumpBackupToServer_4303_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.UpgradeSessionDumpBackupToServer_4303_LEVEL, JeusMessage_Session_Distributed.UpgradeSessionDumpBackupToServer_4303,
                                new String[] { localId.toString(), backupServer });
                    }
                } catch (Exception e) {
                    if(logger.isLoggable(JeusMessage_Session_Distributed.UpgradeSessionBackupToServerFailed_4371_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.UpgradeSessionBackupToServerFailed_4371_LEVEL, JeusMessage_Session_Distributed.UpgradeSessionBackupToServerFailed_4371,
                                new String[] { localId.toString(), backupServer },
                                e);
                    }
                }
            }

            // the upgraded session ids are kept for the fail back when the downed server joins again.
            backupStation.addUpgradeSessionListFromServer(downedServer, failBackSessionList);
        }
    }

    public long getValidBackupSessionCount()
    {
        // Reads the backup station directly, without the started check used by the other backup
        // counts.
        return backupStation.getValidBackupSessionCount();
    }

    @Override
    public String toString() {
        return "JeusDistributedSessionManager["+getName()+"]";
    }
}
