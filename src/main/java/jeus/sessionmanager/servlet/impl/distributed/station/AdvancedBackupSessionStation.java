/*
 * Holds backup copies of sessions replicated from other servers, grouped by the owning server's
 * name, and moves idle or surplus copies to file through a passivation manager. Sessions arrive
 * through addBackupSessions, which deserializes them, or through backupLocalSession; both move the
 * id to the tail of an insertion-ordered id set and call the passivation manager's removeSession
 * for it. Lookups validate a session, destroy it if invalid, and reload file-held state before
 * returning it. scavenge passivates timed-out sessions, then passivates more from the head of the
 * ordered set when a count or memory threshold is crossed. The map, the ordered set and the
 * passivated counter are shared state, and several updates lock on the map object.
 */
package jeus.sessionmanager.servlet.impl.distributed.station;

import static java.util.logging.Level.FINE;
import static jeus.sessionmanager.message.JeusMessage_Session_Distributed.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.passivation.WebSessionPassivationManager;
import jeus.sessionmanager.servlet.station.SessionStation;
import jeus.sessionmanager.servlet.util.ConcurrentGroupHashMap;
import jeus.sessionmanager.servlet.util.GroupArrayList;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

/**
 * <p>This class provides storage for backup sessions, grouped by server, with file passivation.
 * The backup sessions serve recovery when the server that owns them fails.
 */
public class AdvancedBackupSessionStation implements SessionStation<MemoryReplicateSession> {
    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * server → ( internalId → session )
     */
    private final ConcurrentGroupHashMap<String, MemoryReplicateSession> sessionsPerServer;
    /**
     * server → { internalId , internalId , ... }
     */
    private final GroupArrayList<String> upgradeSessionListPerServer;
    private DistributedSessionManagerConfig managerConfig;
    private WebSessionPassivationManager passivationManager;
    /**
     * Number of sessions whose state is held in a file. It is lowered when such a session is
     * reloaded or removed, and each scavenge run overwrites it with the total it counts.
     */
    private AtomicInteger passivatedSessionCount;
    /**
     * Session ids in the order they were last received. Both receive paths move an id to the end,
     * so the head holds the least recently received. Threshold passivation takes candidates from
     * the head, and an id leaves the set once it is passivated or removed.
     */
    private Set<String> orderedSessionSet;
    private String sessionManagerName;

    /**
     * The manager name is read once from the config for log messages. The passivation manager is
     * created here and released in clear().
     */
    public AdvancedBackupSessionStation(DistributedSessionManagerConfig managerConfig) {
        this.sessionsPerServer = new ConcurrentGroupHashMap<>();
        this.upgradeSessionListPerServer = new GroupArrayList<>();
        this.passivatedSessionCount = new AtomicInteger();
        this.orderedSessionSet = Collections.synchronizedSet(new LinkedHashSet<>());
        this.managerConfig = managerConfig;
        this.sessionManagerName = managerConfig.getSessionManagerName();
        this.passivationManager = new WebSessionPassivationManager(managerConfig);
    }

    /**
     * Empties every server group, then destroys the passivation manager and drops the reference to
     * it.
     */
    public void clear() {
        sessionsPerServer.clearAllGroups();

        if (passivationManager != null) {
            passivationManager.destroy();
            passivationManager = null;
        }
    }

    @Override
    public MemoryReplicateSession getSession(String internalId) {
        // The one-argument form removes the session from the station as it returns it.
        return getSession(internalId, true);
    }
    /**
     * Removes the session from the named server's group under the map lock and validates it.
     * Unlike getSession, it does not load any file data. It only lowers the passivated counter,
     * and it leaves orderedSessionSet and the passivation manager as they are.
     */
    public MemoryReplicateSession getSessionWithPassivation(String serverName, String internalId) {
        MemoryReplicateSession backupSession;
        synchronized (sessionsPerServer) {
            backupSession = sessionsPerServer.remove(serverName, internalId);
        }
        if (backupSession == null) {
            return null;
        }
        if (validate(backupSession)) {
            if(backupSession.isFilePassivated()) {
                passivatedSessionCount.decrementAndGet();
            }
            return backupSession;
        }
        return null;
    }
    @Override
    public MemoryReplicateSession getSession(String internalId, boolean remove) {
        // The whole lookup, including the file reload, runs under the map lock. validate() and
        // destroy() lock the same object again, which Java's reentrant monitors allow.
        synchronized (sessionsPerServer) {
            MemoryReplicateSession backupSession;
            if (remove) {
                // Removal searches every server group by id alone.
                backupSession = sessionsPerServer.remove(internalId);
                orderedSessionSet.remove(internalId);
            } else {
                backupSession = sessionsPerServer.get(internalId);
            }
            if (backupSession == null)
                return null;

            // An invalid session is destroyed inside validate(), so the caller gets null.
            if (validate(backupSession)) {
                if (backupSession.isFilePassivated()) {
                    try {
                        // The remove flag is passed on, so the file copy is consumed only when the
                        // session is being taken out. A null result leaves the counter unchanged.
                        byte[] byteArray = passivationManager.loadByteArraySession(internalId, remove);
                        if(byteArray != null) {
                            backupSession.readSession(byteArray, false);
                            passivatedSessionCount.decrementAndGet();
                        }
                        // The restored state can itself be expired, so the session is validated
                        // again after reading it.
                        if (!validate(backupSession)) {
                            return null;
                        }
                    } catch (Exception ioe) {
                        // Any load or read failure is logged and yields null. With remove set, the
                        // session has already left the map by this point.
                        if (logger.isLoggable(BackupPassivateFilesLoadFailed_2485_LEVEL)) {
                            logger.log(BackupPassivateFilesLoadFailed_2485_LEVEL,
                                    BackupPassivateFilesLoadFailed_2485, sessionManagerName, ioe);
                        }
                        return null;
                    }
                }
                return backupSession;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns false for null. For a session that fails its own validate() check, it logs the id
     * and destroys it, which takes the id out of the map, the passivation manager and the ordered
     * set.
     */
    private boolean validate(MemoryReplicateSession session) {
        if (session == null) {
            return false;
        }

        if (!session.validate()) {
            if (logger.isLoggable(RemoveInvalidBackupSession_1315_LEVEL)) {
                logger.log(RemoveInvalidBackupSession_1315_LEVEL,
                        RemoveInvalidBackupSession_1315, session.getInternalId());
            }
            destroy(session);
            return false;
        }
        return true;
    }

    private void destroy(MemoryReplicateSession session) {
        if (session == null) {
            return;
        }
        destroy(session.getInternalId());
    }

    public void destroy(String internalId) {
        // Defaults to actually destroying the session object.
        destroy(internalId, true);
    }

    /**
     * Removes the id from whichever group holds it, from the passivation manager and from the
     * ordered set. The counter is lowered and session.destroy() is called only when a session was
     * found and the flag is true.
     */
    public void destroy(String internalId, boolean destroy) {
        if (internalId == null) {
            return;
        }

        MemoryReplicateSession session;
        synchronized (sessionsPerServer) {
            session = sessionsPerServer.remove(internalId);
        }
        passivationManager.removeSession(internalId);
        orderedSessionSet.remove(internalId);

        if (session != null && destroy) {
            if(session.isFilePassivated()) {
                passivatedSessionCount.decrementAndGet();
            }
            session.destroy();
            if (logger.isLoggable(BackupSessionDestroyed_3303_LEVEL)) {
                logger.log(BackupSessionDestroyed_3303_LEVEL,
                        BackupSessionDestroyed_3303, new String[]{ sessionManagerName, internalId });
            }
        }
    }

    /**
     * Server-scoped variant, with all three removals done under the map lock. Here a found
     * file-passivated session always lowers the counter, while session.destroy() and its log
     * depend on the flag.
     */
    public void destroy(String targetServer, String internalId, boolean destroy) {
        if (internalId == null) {
            return;
        }

        MemoryReplicateSession session;
        synchronized (sessionsPerServer) {
            session = sessionsPerServer.remove(targetServer, internalId);
            passivationManager.removeSession(internalId);
            orderedSessionSet.remove(internalId);
        }

        if (session != null) {
            if(session.isFilePassivated()) {
                passivatedSessionCount.decrementAndGet();
            }
            if (destroy) {
                session.destroy();
                if (logger.isLoggable(BackupSessionDestroyed_3303_LEVEL)) {
                    logger.log(BackupSessionDestroyed_3303_LEVEL,
                            BackupSessionDestroyed_3303, new String[]{ sessionManagerName, internalId });
                }
            }
        }
    }

    @Override
    public MemoryReplicateSession removeSession(String internalId) {
        return removeSession(internalId, true);
    }

    /**
     * Like destroy(String, boolean), but it returns the removed session, or null for a null or
     * unknown id, and does all three removals under the map lock.
     */
    public MemoryReplicateSession removeSession(String internalId, boolean destroy) {
        if (internalId == null)
            return null;

        MemoryReplicateSession session;
        synchronized (sessionsPerServer) {
            session = sessionsPerServer.remove(internalId);
            passivationManager.removeSession(internalId);
            orderedSessionSet.remove(internalId);
        }
        if (session != null && destroy) {
            if(session.isFilePassivated()) {
                passivatedSessionCount.decrementAndGet();
            }
            session.destroy();
            if (logger.isLoggable(BackupSessionDestroyed_3303_LEVEL)) {
                logger.log(BackupSessionDestroyed_3303_LEVEL,
                        BackupSessionDestroyed_3303, new String[]{ sessionManagerName, internalId });
            }
        }
        return session;
    }

    @Override
    public MemoryReplicateSession putSession(String internalId, MemoryReplicateSession session) {
        // Ignores both arguments. Sessions enter only through addBackupSession, addBackupSessions
        // and backupLocalSession.
        return null;
    }

    public void prepareReloadPersist() {
    }

    public void performReloadPersist() {
    }

    @Override
    public int getTotalSessionCount() {
        // Counts sessions across all groups, file-passivated ones included.
        return sessionsPerServer.size();
    }

    @Override
    public int getActiveSessionCount() {
        // Total minus the counter last set by scavenge or lowered since. For example, 50 held with
        // 12 passivated gives 38 active.
        return sessionsPerServer.size() - passivatedSessionCount.get();
    }

    @Override
    public int getPassivatedSessionCount() {
        return passivatedSessionCount.get();
    }

    @Override
    public List<MemoryReplicateSession> scavenge(Integer maxInactive) {
        // Timeout handed to each session's checkPassivation together with the current time.
        long passivationTo = managerConfig.getPassivationTimeout();
        int totalSessionCount = sessionsPerServer.size();

        if (totalSessionCount == 0) {
            // With nothing held, the passivated counter keeps its old value.
            return Collections.emptyList();
        }

        int invalid = 0;
        int passivated = 0;
        long currentTime = System.currentTimeMillis();
        int activeSessionCount = 0;
        int activeMemoryCount = 0;

        for(Map<String, MemoryReplicateSession> groupMap : sessionsPerServer.getGroups()) {
            for(MemoryReplicateSession session: groupMap.values()) {
                // validate() destroys invalid sessions and so removes them from this very group
                // map during the loop. The groups are ConcurrentHashMaps, whose iterators tolerate
                // that without throwing.
                if (!validate(session)) {
                    invalid++;
                    continue;
                }
                // sessions already stored to file count as passivated
                if (session.isFilePassivated()) {
                    passivated++;
                    continue;
                }

                // A timed-out session counts as passivated only if storeSession succeeds.
                // Otherwise it stays active and its serialized size is added to the memory total
                // that the memory threshold uses.
                if (session.checkPassivation(currentTime, passivationTo) && passivationManager.storeSession(session)) {
                    passivated++;
                    // stored, so no threshold check of this scavenge picks it again
                    orderedSessionSet.remove(session.getInternalId());
                    if (logger.isLoggable(BackupSessionPassivated_3302_LEVEL)) {
                        logger.log(BackupSessionPassivated_3302_LEVEL,
                                BackupSessionPassivated_3302, session.getInternalId());
                    }
                } else {
                    activeMemoryCount += session.getSerializeCount();
                    activeSessionCount++;
                }
            }
        }

        // Used only in the log line.
        int valid = totalSessionCount - invalid;
        // passivationCount Threshold
        int passivateByThreshold = 0;
        // The count threshold is tried first. The memory threshold runs only when the count pass
        // passivated nothing, either because it is disabled or because it was not reached.
        if(managerConfig.getPassivationCountThreshold() > 0) {
            passivateByThreshold = checkCountPassivation(activeSessionCount, managerConfig.getPassivationCountThreshold());
        }

        // passivationMemory Threshold
        if(passivateByThreshold == 0 && managerConfig.getPassivationMemoryThreshold() > 0) {
            passivateByThreshold = checkMemoryPassivation(activeMemoryCount, managerConfig.getPassivationMemoryThreshold());
        }
        // Overwriting the counter, rather than adjusting it, brings it back in line with what this
        // pass actually found.
        passivatedSessionCount.set(passivated + passivateByThreshold);

        // Logged at the message's own level only when something was dropped or passivated by a
        // threshold, and at FINE otherwise.
        if (invalid > 0 || passivateByThreshold > 0) {
            if (logger.isLoggable(BackupSessionScavenged_1503_LEVEL)) {
                logger.log(BackupSessionScavenged_1503_LEVEL,
                        BackupSessionScavenged_1503, new String[]{ sessionManagerName, String.valueOf(totalSessionCount),
                                String.valueOf(valid), String.valueOf(invalid), 
                                String.valueOf(activeSessionCount - passivateByThreshold), String.valueOf(passivated + passivateByThreshold)
                        });
            }
        } else {
            logger.log(FINE, BackupSessionScavenged_1503, 
                    new String[]{ sessionManagerName, String.valueOf(totalSessionCount),
                    String.valueOf(valid), String.valueOf(invalid), String.valueOf(activeSessionCount), String.valueOf(passivated) });
        }

        // Always null rather than a list of expired sessions.
        return null;
    }

    /**
     * Callers get null, not an empty list.
     */
    public List<HttpSession> getMonitorableSessions(int maxSize, boolean includePassivatedSession) {
        // monitoring is not supported.
        return null;
    }

    public long getValidSessionCount() {
        // Always 0. getValidBackupSessionCount gives the real figure.
        return 0;
    }

    /**
     * Counts sessions that pass validate() without destroying the ones that fail, unlike the
     * private validate().
     */
    public long getValidBackupSessionCount() {
        int count = 0;
        for(ConcurrentHashMap<String, MemoryReplicateSession> groupMap : sessionsPerServer.getGroups()) {
            count += groupMap.values().stream()
                    .filter(s -> s.validate())
                    .count();
        }
        return count;
    }

    public List<String> getSessionKeys() {
        // unsupported operation.
        return Collections.emptyList();
    }

    public boolean isEmpty() {
        return sessionsPerServer.size() == 0;
    }

    public boolean containsKey(String key) {
        // Looks the id up across all server groups.
        return sessionsPerServer.containsKey(key);
    }

    @Override
    public boolean containsValue(MemoryReplicateSession value) {
        // Matches by internal id, not by identity, so a different object with the same id also
        // counts.
        return sessionsPerServer.containsKey(value.getInternalId());
    }

    public void putAllSession(Map<? extends String, ? extends MemoryReplicateSession> t) {

    }

    /**
     * Like values() and entrySet(), returns null.
     */
    public Set<String> keySet() {

        return null;
    }

    public Collection<MemoryReplicateSession> values() {
        return null;
    }

    @Override
    public Set<Map.Entry<String, MemoryReplicateSession>> entrySet() {
        return null;
    }

    /**
     * Add the replicated(backup) session to the group of the target server.
     *
     * @param targetServer   a target server name
     * @param internalId     a internalId of replicated(backup) session
     * @param sessionSegment the replicated(backup) session
     */
    public void addBackupSession(String targetServer, String internalId, MemoryReplicateSession sessionSegment) {
        // Stores the session as given, with no validation and no orderedSessionSet entry, so
        // threshold passivation never picks it as a candidate.
        sessionsPerServer.put(targetServer, internalId, sessionSegment);
    }

    /**
     * Add the replicated(backup) sessions to the group of the target server.
     *
     * @param sessionCount             a count of replicated(backup) session
     * @param serializedSessionList    a list of replicated(backup) session byte array
     * @param targetServer a target server name
     */
    @SuppressWarnings("unchecked")
    public void addBackupSessions(int sessionCount, List<ByteArray> serializedSessionList, String targetServer) {
        // sessionCount sets how many read passes are made over serializedSessionList.
        for (int iSeg = 0; iSeg < sessionCount; iSeg++) {
            MemoryReplicateSession backupSession;
            try {
                String sessionId = MemoryReplicateSession.readUpdateSessionId(serializedSessionList);
                // An id already in this server's group is updated in place. If that copy is in a
                // file, its stored state is loaded first, consuming the file copy, and the
                // incoming update is applied on top.
                backupSession = sessionsPerServer.get(targetServer, sessionId);
                if (backupSession == null) {
                    backupSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
                } else {
                    if(backupSession.isFilePassivated()) {
                        byte[] data = passivationManager.loadByteArraySession(sessionId, true);
                        backupSession.readSession(data, false);
                        passivatedSessionCount.decrementAndGet();
                    }
                    backupSession.readSession(serializedSessionList);
                }
                // the session is now held in memory, not in a file
                backupSession.setFilePassivated(false);
            } catch (Exception e) {
                // A read failure ends the whole batch. Sessions stored in earlier passes remain,
                // and later ones are not read.
                if (logger.isLoggable(BackupSessionFailedByReadFail_3373_LEVEL)) {
                    logger.log(BackupSessionFailedByReadFail_3373_LEVEL,
                            BackupSessionFailedByReadFail_3373,
                            new String[]{sessionManagerName, targetServer}, e);
                }
                return;
            }
            // Validity is checked after the update. An invalid session is taken out of the group
            // instead of being stored.
            boolean valid = backupSession.validate();
            String internalId = backupSession.getInternalId();
            if (valid) {
                sessionsPerServer.put(targetServer, internalId, backupSession);
                if (logger.isLoggable(BackupSessionReceived_3111_LEVEL)) {
                    logger.log(BackupSessionReceived_3111_LEVEL, BackupSessionReceived_3111,
                            new Object[]{internalId});
                }
            } else {
                // drop the invalid session
                sessionsPerServer.remove(targetServer, internalId);
                if (logger.isLoggable(RemoveInvalidBackupSession_1315_LEVEL)) {
                    logger.log(RemoveInvalidBackupSession_1315_LEVEL,
                            RemoveInvalidBackupSession_1315, internalId);
                }
            }
            // Removing and then adding moves the id to the end, because re-adding an existing
            // element does not change a LinkedHashSet's order. This makes the id the last
            // candidate for threshold passivation.
            orderedSessionSet.remove(internalId);
            orderedSessionSet.add(internalId);
            // The in-memory copy is now current and marked as not file-passivated, so the
            // manager's entry for the id is removed.
            passivationManager.removeSession(internalId);
        }
        if (logger.isLoggable(ReceiveBackupSession_3103_LEVEL)) {
            logger.log(ReceiveBackupSession_3103_LEVEL,
                    ReceiveBackupSession_3103, new String[]{targetServer, String.valueOf(sessionCount)});
        }
    }

    public Collection<MemoryReplicateSession> getSessionFromServer(String targetServer) {
        return sessionsPerServer.groupValues(targetServer);
    }

    public Collection<String> getSessionIdFromServer(String targetServer) {
        return sessionsPerServer.groupKeySet(targetServer);
    }

    /**
     * Per-server id lists. addUpgradeSessionListFromServer fills them, revokeFailBackList drops
     * single ids, and removeUpgradeSessionListFromServer drops a server's whole list.
     */
    public ArrayList<String> getUpgradeSessionListFromServer(String serverName) {
        return upgradeSessionListPerServer.getGroupList(serverName);
    }

    /**
     * Stores a local session as a backup session of the target server, or drops it if invalid.
     * @param targetServer
     * @param internalId
     * @param activeSession
     */
    public void backupLocalSession(final String targetServer, final String internalId,
                                    MemoryReplicateSession activeSession) {
        // Same storing steps as in addBackupSessions, but it keeps the given object itself rather
        // than a deserialized copy.
        boolean valid = activeSession.validate();
        if (valid) {
            sessionsPerServer.put(targetServer, internalId, activeSession);
            if (logger.isLoggable(BackupSessionReceived_3111_LEVEL)) {
                logger.log(BackupSessionReceived_3111_LEVEL, BackupSessionReceived_3111,
                        new Object[]{internalId});
            }
        } else {
            // drop the invalid session
            sessionsPerServer.remove(targetServer, internalId);
            if (logger.isLoggable(RemoveInvalidBackupSession_1315_LEVEL)) {
                logger.log(RemoveInvalidBackupSession_1315_LEVEL,
                        RemoveInvalidBackupSession_1315, internalId);
            }
        }
        // Moves the id to the end of the passivation order.
        orderedSessionSet.remove(internalId);
        orderedSessionSet.add(internalId);
        passivationManager.removeSession(internalId);
    }

    /**
     * Returns the names of the servers that have backup sessions here.
     * @return
     */
    public List<String> getBackupServerList() {
        return sessionsPerServer.getGroupNames();
    }

    public void clearAllSessionsFromServer(String targetServer) {
        // Leaves orderedSessionSet and any file copies in place. The threshold passes skip ids
        // they can no longer find in the map.
        sessionsPerServer.clearGroup(targetServer);
    }

    private int checkCountPassivation(int activeSessionCount, int countThreshold) {

        // Below the threshold nothing is passivated.
        if(activeSessionCount < countThreshold) {
            return 0;
        }
        // Example: 120 active, threshold 100, ratio 0.8 gives a target of 120 - (int)(100 * 0.8) =
        // 40 sessions to move to file. Candidates come from a copy of the ordered ids, least
        // recently received first.
        int passivationTargetCount = activeSessionCount - (int) (countThreshold * managerConfig.getPassivationRatio());
        // Iterates over a copy so that removing passivated ids from the shared set does not
        // disturb the loop.
        Set<String> snapSet = new LinkedHashSet<>();
        snapSet.addAll(orderedSessionSet);
        Iterator<String> iterator = snapSet.iterator();
        int passivateCount = 0;

        while(iterator.hasNext() && passivateCount < passivationTargetCount) {
            String sessionId = iterator.next();
            // Searches all groups, since the ordered set does not record the server.
            MemoryReplicateSession memoryReplicateSession = sessionsPerServer.get(sessionId);

            if(memoryReplicateSession == null) {
                continue;
            }
            // A failed store leaves the id in the set, is not counted, and the loop moves on to
            // the next candidate.
            if(passivationManager.storeSession(memoryReplicateSession)) {
                if (logger.isLoggable(BackupSessionPassivated_3302_LEVEL)) {
                    logger.log(BackupSessionPassivated_3302_LEVEL,
                            BackupSessionPassivated_3302, sessionId);
                }
                orderedSessionSet.remove(sessionId);
                passivateCount++;
            }
        }

        if(passivateCount > 0 && logger.isLoggable(BackupSessionPassivateByCount_1506_LEVEL)) {
            logger.log(BackupSessionPassivateByCount_1506_LEVEL,
                    BackupSessionPassivateByCount_1506,
                    new String[]{sessionManagerName, String.valueOf(countThreshold) , String.valueOf(passivateCount)});
        }
        // Returns the number of sessions passivated, which scavenge adds to its own passivated
        // count.
        return passivateCount;
    }

    private int checkMemoryPassivation(int totalActiveSessionMemory, int memoryThreshold) {

        if(totalActiveSessionMemory < memoryThreshold) return 0;
        // Example: 1000 active bytes, threshold 800 and ratio 0.5 give a target of 1000 - 400 =
        // 600.
        int memoryPassivationTarget = totalActiveSessionMemory -  (int)(memoryThreshold* managerConfig.getPassivationRatio());
        Set<String> snapSet = new LinkedHashSet<>();
        snapSet.addAll(orderedSessionSet);
        Iterator<String> iterator = snapSet.iterator();
        int passivatedMemory = 0;
        int passivateCount = 0;
        // Runs while freed memory is at or below the target, so it stops with the first session
        // that pushes the total past it. In the example, that means once the stored sizes sum to
        // more than 600.
        while(iterator.hasNext() && memoryPassivationTarget >= passivatedMemory) {
            String sessionId = iterator.next();
            MemoryReplicateSession memoryReplicateSession = sessionsPerServer.get(sessionId);
            if(memoryReplicateSession == null) {
                continue;
            }
            if(passivationManager.storeSession(memoryReplicateSession)) {
                if (logger.isLoggable(BackupSessionPassivated_3302_LEVEL)) {
                    logger.log(BackupSessionPassivated_3302_LEVEL,
                            BackupSessionPassivated_3302, sessionId);
                }
                orderedSessionSet.remove(sessionId);
                passivatedMemory += memoryReplicateSession.getSerializeCount();
                passivateCount++;
            }
        }

        if(passivateCount > 0 && logger.isLoggable(BackupSessionPassivateByMemory_1507_LEVEL)){
            logger.log(BackupSessionPassivateByMemory_1507_LEVEL,
                    BackupSessionPassivateByMemory_1507,
                    new String[]{sessionManagerName, String.valueOf(memoryThreshold) , String.valueOf(passivateCount)});}

        // Returns a session count, not an amount of memory.
        return passivateCount;
    }

    public void addUpgradeSessionListFromServer(String removeServerName, ArrayList<String> failbackSessionList) {
        // The list is filed under the given server name.
        upgradeSessionListPerServer.addAll(removeServerName, failbackSessionList);
    }

    public void revokeFailBackList(String internalId) {
        // Takes only the id, not a server name.
        upgradeSessionListPerServer.remove(internalId);
    }

    public void removeUpgradeSessionListFromServer(String targetServer) {
        upgradeSessionListPerServer.removeGroupList(targetServer);

    }
}
