/*
 * Sends a set of dumped sessions to the backup server in batches capped by size and by count. A
 * caller sets the session list with setDumpBackupList before each run. run asks the remote engine
 * whether backup may proceed, then backup drains the map through repeated createBulk calls and
 * sends each batch as one BACKUP_SESSION packet. Any Throwable is logged, and the list is reset to
 * null afterwards.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static jeus.sessionmanager.message.JeusMessage_Session_Distributed.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

class DumpBackupWork implements Runnable {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/**
	 * Holds a list only between setDumpBackupList and the end of run; backup empties the map it
	 * yields.
	 */
	private DistributedBackupList<WebSession> dumpBackupList;
	private DistributedSessionManagerConfig managerConfig;
	private DynamicRemoteWebEngine dynamicRemoteEngine;
	private SCAddress localId;

	DumpBackupWork(DynamicRemoteWebEngine dynamicRemoteEngine, SCAddress localId,
				   DistributedSessionManagerConfig managerConfig) {
		this.dynamicRemoteEngine = dynamicRemoteEngine;
		this.localId = localId;
		this.managerConfig = managerConfig;
	}

	/**
	 * Appends the session's serialized pieces to byteArrayList and returns the size that
	 * createBulk checks against MAX_BACKUP_BODY_SIZE.
	 */
	private static int serialize(JeusDistributableWebSession session, List<ByteArray> byteArrayList) throws Exception {
		int serializeCount = session.serializeSessionForReplication(byteArrayList, false);

		if (logger.isLoggable(BackupSessionSerialize_2701_LEVEL))
			logger.log(BackupSessionSerialize_2701_LEVEL,
					BackupSessionSerialize_2701, new Object[]{session.getInternalId(), String.valueOf(serializeCount)});

		return serializeCount;
	}

	void setDumpBackupList(DistributedBackupList<WebSession> list) {
		this.dumpBackupList = list;
	}

	/**
	 * The list is cleared whether or not the backup ran or failed, so setDumpBackupList must be
	 * called again before the next run.
	 */
	public void run() {
		try {
			if (canPerformSessionBackup())
				backup(dumpBackupList);
		} catch (Throwable t) {
			if (logger.isLoggable(DumpBackupThreadException_3183_LEVEL))
				logger.log(DumpBackupThreadException_3183_LEVEL, DumpBackupThreadException_3183, t);
		}
		setDumpBackupList(null);
	}

	private boolean canPerformSessionBackup() {
		return dynamicRemoteEngine.canPerformSessionBackup(localId.getSmName(), true);
	}

	public boolean needToBackup() {
		return dynamicRemoteEngine.isBackupServerAlive();
	}

	/**
	 * Each createBulk pass removes the sessions it packs or rejects, so the map shrinks until the
	 * loop ends.
	 */
	private void backup(DistributedBackupList<WebSession> backupList) {
		Map<String, WebSession> backupData = backupList.get();
		if (backupData == null || backupData.isEmpty())
			return;

		// goal counts skipped sessions too, so progressed can end below goal even when every send
		// succeeds.
		int goal = backupData.size();

		int progressed = 0;
		boolean isSuccess = true;
		List<ByteArray> bulk;
		int dataCount;
		// createBulk removes every session it handles, so the map shrinks on each pass
		while (backupData.size() > 0) {
			bulk = new ArrayList<ByteArray>();

			dataCount = createBulk(backupData, bulk);
			// A first packed session never exceeds the limit on its own, so a return of 0 means
			// every remaining entry was removed, and this continue ends the loop.
			if (dataCount == 0) {
				continue;
			}

			SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(), bulk);
			// The flag carries the number of sessions, not the number of byte arrays in bulk.
			sendPacket.setFlag(dataCount);
			if (!dynamicRemoteEngine.performSessionBackup(sendPacket)) {
				if (logger.isLoggable(SendingBackupFailed_3186_LEVEL))
					logger.log(SendingBackupFailed_3186_LEVEL,
							SendingBackupFailed_3186, new String[]{dynamicRemoteEngine.getBackupServerName(),
									String.valueOf(dataCount)});

				// The sessions in a failed batch have already left the map, so they are not resent
				// in this run, but later batches still go out.
				isSuccess = false;
			} else {
				progressed += dataCount;

				if (logger.isLoggable(BackupProcessingInfo_3104_LEVEL))
					logger.log(BackupProcessingInfo_3104_LEVEL,
							BackupProcessingInfo_3104, new Object[]{localId.getSmName(),
							dynamicRemoteEngine.getBackupServerName(), String.valueOf(dataCount),
							String.valueOf(progressed), String.valueOf(goal)});
			}
		}


		// Progressed 0 with success means every session was skipped, whether by type, expiry,
		// passivation, serialization or size.
		if (isSuccess) {
			if (progressed == 0) {
				if (logger.isLoggable(DumpBackupZeroCount_3108_LEVEL))
					logger.log(DumpBackupZeroCount_3108_LEVEL,
							DumpBackupZeroCount_3108, new Object[]{dynamicRemoteEngine.getBackupServerName()});
			} else {
				if (logger.isLoggable(DumpBackupDone_3107_LEVEL))
					logger.log(DumpBackupDone_3107_LEVEL,
							DumpBackupDone_3107, new Object[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(progressed)});
			}
		}
		backupData.clear();
	}

	/**
	 * Returns the number of sessions packed into bulk and removes each packed or rejected session
	 * from the map.
	 */
	private int createBulk(Map<String, WebSession> sessions, List<ByteArray> bulk) {
		int goal = sessions.size();
		int progressed = 0;
		int bulkSize = 0;
		for (Iterator<WebSession> it = sessions.values().iterator(); it.hasNext();) {
			Object obj = it.next();
			if (!(obj instanceof JeusDistributableWebSession)) {
				it.remove();
				continue;
			}

			JeusDistributableWebSession session = (JeusDistributableWebSession) obj;
			if (session.isExpired() || session.isFilePassivated()) {
				it.remove();
				continue;
			}

			List<ByteArray> thisSessionByteArrayList = new ArrayList<ByteArray>();
			int dataSize;
			try {
				dataSize = serialize(session, thisSessionByteArrayList);
				if (dataSize == 0) {
					it.remove();
					continue;
				}
			} catch (IllegalStateException ise) {
				if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL))
					logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL,
							BackupSessionAlreadyDestroyed_3372, session.getId(), ise);

				it.remove();
				continue;
			} catch (Exception e) {
				if (logger.isLoggable(BackupSessionSerializeFailed_2785_LEVEL))
					logger.log(BackupSessionSerializeFailed_2785_LEVEL,
							BackupSessionSerializeFailed_2785, session.getId(), e);

				it.remove();
				continue;
			}

			// A session above the limit could never fit any batch, so it is dropped rather than
			// left to stall every pass.
			if (dataSize > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
				if (logger.isLoggable(SessionSizeIsTooBig_3187_LEVEL))
					logger.log(SessionSizeIsTooBig_3187_LEVEL,
							SessionSizeIsTooBig_3187, new String[]{session.getInternalId(),
									String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE),
									String.valueOf(dataSize)});

				it.remove();
				continue;
			}


			bulkSize += dataSize;

			// With a limit of 100, sessions of 60 and 50 give bulkSize 110, so the second session
			// stays in the map and is serialized again for the next batch.
			if (bulkSize > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
				if (logger.isLoggable(BackupBufferFull_3114_LEVEL))
					logger.log(BackupBufferFull_3114_LEVEL,
							BackupBufferFull_3114, new String[]{String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE),
									String.valueOf(bulkSize),
									String.valueOf(goal),
									String.valueOf(progressed)});
				break;
			}

			progressed++;
			bulk.addAll(thisSessionByteArrayList);
			it.remove();

			// The count is compared only after a session is packed, so a property value below 1
			// still yields one session per batch.
			if (progressed >= managerConfig.getProperty(
					"jeus.sessionmanager.dumpbackup.max", Integer.class))
				break;
		}
		return progressed;
	}
}
