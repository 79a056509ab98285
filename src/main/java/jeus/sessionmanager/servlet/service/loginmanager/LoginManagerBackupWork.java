/*
 * Runs as a worker that takes batches of login information from a blocking queue and sends them to
 * the backup server through LoginManagerRemoteEngine. Each batch is cut into packets whose summed
 * serialized size stays within MAX_BACKUP_BODY_SIZE, and each packet's flag carries how many
 * entries it holds. A single entry can also go out at once through sendNow, which reuses its
 * cached serialized form when there is one. The run loop ends only when the thread is interrupted,
 * and it drops whatever is still queued at that point.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

public class LoginManagerBackupWork implements Runnable {

    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Handed in by the creator; run is its consumer and empties it on interrupt.
     */
    private final BlockingQueue<LoginBackupList> backupSessionQueue;

    private LoginManagerRemoteEngine remoteEngine = null;

    private DistributedSessionManagerConfig descriptor;

    public LoginManagerBackupWork(BlockingQueue<LoginBackupList> queue, LoginManagerRemoteEngine remoteEngine,
                                  DistributedSessionManagerConfig descriptor) {
        backupSessionQueue = queue;
        this.remoteEngine = remoteEngine;
        this.descriptor = descriptor;
    }

    public void run() {
        while (true) {
            try {
                // Blocks until a batch is available, so the worker is idle rather than polling.
                LoginBackupList backupList = backupSessionQueue.take();
                if (backupList == null) {
                    continue;
                }

                backupLoginInfoList(backupList);


            } catch (InterruptedException ine) {
                if (logger.isLoggable(JeusMessage_LoginManager._45213_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45213_LEVEL, JeusMessage_LoginManager._45213,
                            Integer.valueOf(backupSessionQueue.size()));
                }
                // Batches still queued when the worker is interrupted are discarded and never
                // sent.
                backupSessionQueue.clear();
                return;
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_LoginManager._45213_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45213_LEVEL, JeusMessage_LoginManager._45213,
                            Integer.valueOf(backupSessionQueue.size()));
                }
            }
        }
    }

    /**
     * True only when the engine has a transceiver and the backup server counts as alive.
     */
    public boolean needToBackup() {
        return remoteEngine.isBackupAlive();

    }

    public void sendNow(LoginInformation information) {
        backupLoginInfo(information);
    }


    private void backupLoginInfoList(LoginBackupList backupList) {
        Vector<LoginInformation> backupData = backupList.get();
        if (backupData == null || backupData.isEmpty()) {
            return;
        }

        int count = backupData.size();
        if (count > 0 && logger.isLoggable(JeusMessage_LoginManager._45206_LEVEL)) {
            logger.log(JeusMessage_LoginManager._45206_LEVEL, JeusMessage_LoginManager._45206,
                    new String[]{this.remoteEngine.getBackupServerName(), String.valueOf(count)});
        }

        boolean isSuccess = true;
        // Each pass removes at least the head entry, since a first entry either fits or is
        // dropped, so the loop cannot spin on the same data.
        while (backupData.size() > 0) {
            List<ByteArray> serializedLoginInfo = new ArrayList<>();
            int successCount = serializeLoginInfoList(backupData, serializedLoginInfo);
            SessionPacket sendPacket =
                    SessionPacket.makeSessionPacket(SessionNetworkConstants.LOGIN_INFO_BACKUP, descriptor.getClusterName(),
                            serializedLoginInfo);
            // The flag counts login entries, not ByteArray pieces, because one entry may serialize
            // to several pieces.
            sendPacket.setFlag(successCount);
            if (!remoteEngine.backupLoginInformation(sendPacket)) {
                isSuccess = false;
                break;
            }
        }

        // The success log reports the batch size taken before sending, not a per-packet count.
        if (isSuccess && logger.isLoggable(JeusMessage_LoginManager._45207_LEVEL)) {
            logger.log(JeusMessage_LoginManager._45207_LEVEL, JeusMessage_LoginManager._45207,
                    new String[]{this.remoteEngine.getBackupServerName(), String.valueOf(count)});
        }

        // Entries left after a failed send are cleared here and are not put back on the queue.
        backupData.clear();

    }

    /**
     * Sends one entry in one packet with no size split, and returns the engine's send result.
     */
    private boolean backupLoginInfo(LoginInformation information) {

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.LOGIN_INFO_BACKUP, descriptor.getClusterName());
        if (information.getSerializedInformation() != null) {
            sendPacket.setContentsList(information.getSerializedInformation());
        } else {
            sendPacket.setContentsList(information.writeInformation());
        }
        return remoteEngine.backupLoginInformation(sendPacket);
    }

    /**
     * Moves entries from infoVector into serializedLoginInfo until the running byte total passes
     * MAX_BACKUP_BODY_SIZE. Entries that fail to serialize or exceed the limit alone are removed
     * and never sent. For example, with a limit of 100 and entries of 40, 50 and 30 bytes, the
     * first two are taken and the third stays for the next call.
     */
    public int serializeLoginInfoList(Vector<LoginInformation> infoVector, List<ByteArray> serializedLoginInfo) {
        int sessionCount = 0;
        // Sums the byte counts returned by writeInformation, not the number of ByteArray pieces.
        int totalByteCount = 0;

        Iterator<LoginInformation> it = infoVector.iterator();
        while (it.hasNext()) {
            LoginInformation information = it.next();
            List<ByteArray> thisByteArray = new ArrayList<>();
            int serializeCount;
            try {
                serializeCount = information.writeInformation(thisByteArray);
            } catch (IllegalStateException ise) {
                // Both failure branches drop the entry, so a broken entry cannot block later ones.
                it.remove();
                continue;
            } catch (Exception e) {

                it.remove();
                continue;
            }

            // An entry over the limit on its own never fits a packet, so it is dropped rather
            // than left at the head of the vector.
            if (serializeCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                it.remove();
                continue;
            }

            // stop once the packet body would exceed the size limit; the rest stays for the next packet
            totalByteCount += serializeCount;
            if (totalByteCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                // The overflowing entry is not removed, so it is serialized again on the next
                // call.
                break;
            }

            // Removal happens only after the size check, so only entries that made it into
            // serializedLoginInfo leave the vector.
            it.remove();
            sessionCount++;
            serializedLoginInfo.addAll(thisByteArray);
        }

        return sessionCount;
    }
}
