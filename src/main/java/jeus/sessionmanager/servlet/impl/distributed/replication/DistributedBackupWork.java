/*
 * Runs as a consumer thread that takes batches of serialized sessions from a queue and sends them
 * to the backup server through the remote engine, packing sessions into packets no larger than
 * MAX_BACKUP_BODY_SIZE. The isChecked flag carries the outcome of the last batch: after a failed
 * batch, the next one is sent only if a connection check passes, otherwise it is dropped. sendNow
 * is a separate synchronous path that serializes one session on the caller's thread and sends it
 * at once, retrying serialization a bounded number of times while it yields no data.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static jeus.sessionmanager.message.JeusMessage_Session_Distributed.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

class DistributedBackupWork implements Runnable{
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * Number of serialization attempts for one session before it is reported as failed by
     * concurrent access.
     */
    private static final int WRITE_LOCK_CRITICAL_COUNT = 10;

    private final BlockingQueue<DistributedBackupList<List<ByteArray>>> backupSessionQueue;

    private DynamicRemoteWebEngine dynamicRemoteEngine;
    private SCAddress localId;

    /**
     * True when the last batch succeeded or the last connection check passed; starts true so the
     * first batch is sent without a check.
     */
    private boolean isChecked;

    DistributedBackupWork(BlockingQueue<DistributedBackupList<List<ByteArray>>> queue, DynamicRemoteWebEngine dynamicRemoteEngine, SCAddress localId) {
        this.backupSessionQueue = queue;
        this.dynamicRemoteEngine =  dynamicRemoteEngine;
        this.localId = localId;
        this.isChecked = true;
    }

    public void run() {
        while (true) {
            try {
                DistributedBackupList<List<ByteArray>> backupList = backupSessionQueue.take();

                // The check runs only after a failed batch, and checkConnection also stores its
                // result in isChecked, so one passing check lets later batches through again.
                if (isChecked || checkConnection()) {
                    isChecked = backup(backupList);
                } else {
                    if (logger.isLoggable(BackupThreadStopByAvailable_3102_LEVEL)) {
                        // Calling get here also disables the list, so producers can no longer add
                        // to a batch that is being discarded.
                        logger.log(BackupThreadStopByAvailable_3102_LEVEL, BackupThreadStopByAvailable_3102, backupList.get().size());
                    }
                }
            } catch (InterruptedException ine){
                if (logger.isLoggable(BackupThreadInterrupt_3181_LEVEL)) {
                    logger.log(BackupThreadInterrupt_3181_LEVEL, BackupThreadInterrupt_3181, backupSessionQueue.size());
                }
                // On interrupt the pending batches are dropped and the thread ends.
                backupSessionQueue.clear();
                break;
            } catch (Throwable t){
                if (logger.isLoggable(BackupThreadException_3182_LEVEL)) {
                    logger.log(BackupThreadException_3182_LEVEL, BackupThreadException_3182, backupSessionQueue.size(), t);
                }
                // Any other failure drops the queued batches but keeps the loop running, with
                // isChecked unchanged.
                backupSessionQueue.clear();
            }
        }
    }

    private boolean checkConnection(){
        isChecked = dynamicRemoteEngine.canPerformSessionBackup(localId.getSmName(), false);
        return isChecked;
    }

    /**
     * Delegates to the engine's view of whether the backup server is alive.
     */
    boolean needToBackup(){
        return dynamicRemoteEngine.isBackupServerAlive();
    }

    void sendNow(JeusDistributableWebSession session) throws IOException {
        // Runs on the caller's thread; the boolean result is discarded, so a failed send shows
        // only in the log.
        processBackupLocalSession(session);
    }

    /**
     * Drains the batch into packets by calling createBulk until the map is empty; get disables the
     * list first, so the map cannot grow during the drain. Returns false on the first failed send,
     * which becomes the new isChecked.
     */
    private boolean backup(DistributedBackupList<List<ByteArray>> backupList){
        // backup list
        Map<String, List<ByteArray>> backupData = backupList.get();

        // An empty batch counts as success and keeps isChecked true.
        if (backupData == null || backupData.isEmpty()){
            return true;
        }

        int goal = backupData.size();
        int progressed = 0;

        if (goal > 0) {
            if (logger.isLoggable(StartBackupSession_3113_LEVEL)) {
                logger.log(StartBackupSession_3113_LEVEL, StartBackupSession_3113,
                        new Object[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(goal)});
            }
        }

        boolean isSuccess = true;
        while (backupData.size() > 0 ){
            List<ByteArray> bulk = new ArrayList<ByteArray>();
            int dataCount = createBulk(backupData, bulk);
            // Zero means the call only removed empty or oversized entries; the map still shrank,
            // so the loop moves on. When an entry of valid size is met with an empty bulk it
            // always fits, so each call removes at least one entry and the loop ends.
            if (dataCount == 0){
               continue;
            }

            SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(), bulk);
            // The flag carries the number of sessions packed into this packet.
            sendPacket.setFlag(dataCount);

            if (dynamicRemoteEngine.performSessionBackup(sendPacket)){
                progressed += dataCount;
                // Per-packet progress is logged only for batches of more than one session.
                if (goal > 1 ) {
                    if (logger.isLoggable(BackupProcessingInfo_3104_LEVEL)) {
                        logger.log(BackupProcessingInfo_3104_LEVEL, BackupProcessingInfo_3104,
                                new Object[]{localId.getSmName(), dynamicRemoteEngine.getBackupServerName(), String.valueOf(dataCount), String.valueOf(progressed), String.valueOf(goal)});
                    }
                }
            } else {
                if (logger.isLoggable(SendingBackupFailed_3186_LEVEL)) {
                    logger.log(SendingBackupFailed_3186_LEVEL, SendingBackupFailed_3186,
                            new String[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(dataCount)});
                }

                // Remaining unsent entries are discarded by the clear below, not requeued.
                isSuccess = false;
                break;
            }
        }

        // Clears whatever a failed send left behind; after success the map is already empty.
        backupData.clear();

        if (isSuccess){
            // Success with zero progress means every entry was empty or oversized.
            if (progressed == 0) {
                if (logger.isLoggable(BackupZeroCount_3106_LEVEL)) {
                    logger.log(BackupZeroCount_3106_LEVEL, BackupZeroCount_3106,
                            new Object[]{dynamicRemoteEngine.getBackupServerName()});
                }
            } else {
                if (logger.isLoggable(BackupProcessDone_3105_LEVEL)) {
                    logger.log(BackupProcessDone_3105_LEVEL, BackupProcessDone_3105,
                            new Object[]{localId.getSmName(), dynamicRemoteEngine.getBackupServerName(), String.valueOf(progressed)});
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Packs entries greedily in map iteration order, removing each one it adds or drops and
     * returning how many sessions it added. Example, if MAX_BACKUP_BODY_SIZE were 100: sizes 40,
     * 0, 50, 30 give 40 added, 0 dropped, 50 added for a total of 90, then 30 makes 120 and stops
     * the loop, staying in the map for the next call; the result is 2.
     */
    private int createBulk(Map<String, List<ByteArray>> data, List<ByteArray> bulk) {
        int goal = data.size();
        int progressed = 0;
        int bulkSize = 0;

        int dataSize;
        for(Iterator<Map.Entry<String, List<ByteArray>>> iterator = data.entrySet().iterator(); iterator.hasNext();){
            Map.Entry<String, List<ByteArray>> entry = iterator.next();

            dataSize = 0;
            for (ByteArray byteArray : entry.getValue()){
                // An entry's size is the sum of its byte array lengths, since one session may span
                // several arrays.
                dataSize += byteArray.getLength();
            }

            // Entries with no data are dropped silently.
            if (dataSize == 0){
                iterator.remove();
                continue;
            }

            if (dataSize > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(SessionSizeIsTooBig_3187_LEVEL)) {
                    logger.log(SessionSizeIsTooBig_3187_LEVEL, SessionSizeIsTooBig_3187,
                            new String[]{entry.getKey(),
                            String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE),
                            String.valueOf(dataSize)});
                }

                // A single entry over the limit could never fit any packet, so it is dropped after
                // logging.
                iterator.remove();
                continue;
            }

            bulkSize += dataSize;
            if (bulkSize <= JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE ){
                progressed++;
                bulk.addAll(entry.getValue());
                iterator.remove();
            } else {
                if (logger.isLoggable(BackupBufferFull_3114_LEVEL)) {
                    logger.log(BackupBufferFull_3114_LEVEL, BackupBufferFull_3114,
                            new String[]{String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE), String.valueOf(bulkSize), String.valueOf(goal), String.valueOf(progressed)});
                }
                // The entry that overflowed stays in the map and starts the next bulk.
                break;
            }
        }
        return progressed;
    }

    /**
     * Serializes one session and sends it alone, with flag 1 for one session; returns false if
     * serialization or the send fails.
     */
    private boolean processBackupLocalSession(JeusDistributableWebSession session) {
        List<ByteArray> serializedSession = new ArrayList<ByteArray>();

        if (!serializeSession(session, serializedSession)){
            return false;
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(), serializedSession);
        sendPacket.setFlag(1);

        if (!dynamicRemoteEngine.performSessionBackup(sendPacket)){
            if (logger.isLoggable(SendingBackupFailed_3186_LEVEL)) {
                logger.log(SendingBackupFailed_3186_LEVEL, SendingBackupFailed_3186,
                        new String[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(1)});
            }
            return false;
        }

        if (logger.isLoggable(UpdateSessionDone_3110_LEVEL)) {
            logger.log(UpdateSessionDone_3110_LEVEL, UpdateSessionDone_3110,
                    new Object[]{localId, dynamicRemoteEngine.getBackupServerName(), session.getId()});
        }
        return true;
    }

    private boolean serializeSession(JeusDistributableWebSession session, List<ByteArray> serializedSession){
        // An expired session is skipped rather than sent.
        if (session.isExpired()){
            if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL)) {
                logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL, BackupSessionAlreadyDestroyed_3372, session.getId());
            }
            return false;
        }

        boolean result = false;

        // A zero count from serialize triggers another attempt, up to WRITE_LOCK_CRITICAL_COUNT
        // times; any exception ends the attempts at once.
        for (int criticalCnt = 0 ; criticalCnt < WRITE_LOCK_CRITICAL_COUNT; criticalCnt++){
            try {
                if(serialize(session, serializedSession) == 0){
                    continue;
                }
            } catch (IllegalStateException ise) {
                // An IllegalStateException during serialization is logged as a session already
                // destroyed.
                if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL)) {
                    logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL, BackupSessionAlreadyDestroyed_3372, session.getId(), ise);
                }
                return false;
            } catch (Exception e) {
                if (logger.isLoggable(BackupSessionSerializeFailed_2785_LEVEL)) {
                    logger.log(BackupSessionSerializeFailed_2785_LEVEL, BackupSessionSerializeFailed_2785, session.getId(), e);
                }
                return false;
            }
            result = true;
            break;
        }

        if(!result) {
            // All attempts produced no data; the log includes the session's concurrent access
            // count.
            if (logger.isLoggable(BackupFailedByConcurrentAccess_3189_LEVEL)) {
                logger.log(BackupFailedByConcurrentAccess_3189_LEVEL, BackupFailedByConcurrentAccess_3189,
                        new Object[]{localId.getServerName(), session.getId(), session.getConcurrentAccessCount()});
            }

            //backup failed
            return false;
        }

        return true;
    }

    /**
     * Picks access-only or full serialization from the session's needUpdateOnlyAccess flag. The
     * finally block clears the accessed attribute set and resets the flag even when serialization
     * throws, so a retry after an access-only attempt that returned 0 runs as a full
     * serialization.
     */
    private static int serialize(JeusDistributableWebSession session, List<ByteArray> byteArrayList) throws Exception {
        int serializeCount = 0;
        try {
            if (session.needUpdateOnlyAccess()){
                serializeCount = session.serializeSessionForReplication(byteArrayList, true);
            } else {
                serializeCount = session.serializeSessionForReplication(byteArrayList, false);
            }
        } finally {
            session.getAccessedAttributeSet().clear();
            session.setNeedUpdateOnlyAccess(false);
        }

        if (logger.isLoggable(BackupSessionSerialize_2701_LEVEL)) {
            logger.log(BackupSessionSerialize_2701_LEVEL, BackupSessionSerialize_2701,
                    new Object[]{session.getInternalId(), String.valueOf(serializeCount)});
        }
        return serializeCount;
    }
}
