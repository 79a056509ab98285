/*
 * Sends a snapshot of backup sessions to a target session server in batches, on its own thread.
 * The creator calls setBackupList before starting the thread. run checks through the remote engine
 * that the target is working, then performSessionFailback repeatedly asks serializeSessions to
 * drain the working copy into one batch, wraps that batch in a FAIL_BACK_SESSION packet and sends
 * it. serializeSessions removes every session it packs or skips from the working copy, so the send
 * loop ends once the copy is empty. The copy is cleared when the work ends, whether it succeeded
 * or not.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

class FailBackWork implements Runnable {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/**
	 * Working copy built by setBackupList; serializeSessions removes entries from it as it goes,
	 * and run clears whatever is left.
	 */
	private Collection<MemoryReplicateSession> replicateSessions;
	private DynamicRemoteWebEngine dynamicRemoteEngine;
	private SCAddress localId;
	private String targetServerName;
	private String threadName;
	/**
	 * Upper bound on sessions per packet; the check comes after the increment, so a value of zero
	 * or less still lets one session into each batch.
	 */
	private int maxFailBackSessionSize;

	FailBackWork(final DynamicRemoteWebEngine dynamicRemoteEngine, final SCAddress localId, final int maxFailBackUnit) {
		this.dynamicRemoteEngine = dynamicRemoteEngine;
		this.localId = localId;
		this.maxFailBackSessionSize = maxFailBackUnit;
	}

	/**
	 * An exception from writeSession reaches the caller, which logs it and removes the session
	 * from the list.
	 */
	private static int serialize(final MemoryReplicateSession session, final List<ByteArray> byteArrayList) throws Exception {
		return session.writeSession(byteArrayList);
	}

	void setBackupList(final String targetServerName, final Collection<MemoryReplicateSession> backupSessions) {
		this.targetServerName = targetServerName;
		// Copying into a new list means the removals made during fail-back leave the caller's
		// collection untouched.
		this.replicateSessions = new ArrayList<MemoryReplicateSession>(backupSessions);
	}

	/**
	 * Fails back the sessions only when the target session server is working.
	 */
	@Override
	public void run() {
		// Saved once so every log message from this work can name the running thread.
		threadName = Thread.currentThread().getName();

		try {
			if (canPerformSessionFailback()) {
				performSessionFailback();
			}
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackThreadTerminate_3573_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.FailBackThreadTerminate_3573_LEVEL, JeusMessage_Session_Distributed.FailBackThreadTerminate_3573, threadName, t);
			}
		}

		// Clearing here also covers the cases where the target was not working or an exception
		// stopped the loop, so this object holds no session references afterwards.
		if (replicateSessions != null && !replicateSessions.isEmpty()) {
			replicateSessions.clear();
		}
	}

	private boolean canPerformSessionFailback() {
		return dynamicRemoteEngine.isSessionServerWorking(this.targetServerName, localId.getSmName(), DynamicRemoteWebEngine.CHECK_MOD_FAIL_BACK);
	}

	private void performSessionFailback() {
		if (replicateSessions == null || replicateSessions.isEmpty()) {
			return;
		}

		int totalSize = replicateSessions.size();
		if (logger.isLoggable(JeusMessage_Session_Distributed.StartFailBack_3506_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.StartFailBack_3506_LEVEL, JeusMessage_Session_Distributed.StartFailBack_3506, new Object[] { threadName, targetServerName, String.valueOf(totalSize) });
		}

		/*
		 * Send the serialized sessions batch by batch
		 */
		int proceedSize = 0;
		// Tracks only the most recent batch: a failed send sets it false, and a later successful
		// send sets it back to true.
		boolean isSuccess = true;
		int serializeSessionCount;
		SessionPacket sendPacket;
		// Each pass takes one batch, and the sessions in it are already gone from the collection
		// when serializeSessions returns.
		while (replicateSessions.size() > 0) {
			List<ByteArray> serializedSessionList = new ArrayList<ByteArray>();
			serializeSessionCount = serializeSessions(replicateSessions, serializedSessionList);

			// there exists no session to be sent
			if (serializeSessionCount == 0) {
				// A count of zero means no session could be batched, which only happens after
				// every remaining session was skipped and removed; the loop condition then sees an
				// empty collection and ends.
				continue;
			}

			sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.FAIL_BACK_SESSION, localId.getSmName(), serializedSessionList);
			// The packet flag carries the number of sessions in this batch.
			sendPacket.setFlag(serializeSessionCount);
			// A return of zero is treated as a failed send. The batch was already removed from the
			// collection, so it is not resent and the loop moves on to the next batch.
			if (dynamicRemoteEngine.sendFailBackSessions(targetServerName, sendPacket) == 0) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackSendingFailed_3572_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FailBackSendingFailed_3572_LEVEL, JeusMessage_Session_Distributed.FailBackSendingFailed_3572, new Object[] { threadName, targetServerName, serializeSessionCount });
				}
				isSuccess = false;
				continue;
			}
			proceedSize += serializeSessionCount;
			isSuccess = true;
			if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackProcessingInfo_3507_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.FailBackProcessingInfo_3507_LEVEL, JeusMessage_Session_Distributed.FailBackProcessingInfo_3507, new Object[] { threadName, targetServerName, serializeSessionCount, proceedSize, totalSize });
			}
		}

		// The completion log appears only when the last batch went through; proceedSize stays zero
		// only when every session was skipped during serialization.
		if (isSuccess) {
			if (proceedSize == 0) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackZeroCount_3513_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FailBackZeroCount_3513_LEVEL, JeusMessage_Session_Distributed.FailBackZeroCount_3513, new String[] { threadName, targetServerName });
				}
			} else {
				if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackDone_3508_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FailBackDone_3508_LEVEL, JeusMessage_Session_Distributed.FailBackDone_3508, new String[] { threadName, targetServerName, String.valueOf(proceedSize) });
				}
			}
		}

		replicateSessions.clear();
	}

	/**
	 * Moves sessions into byteArrayList until the batch holds maxFailBackSessionSize sessions or
	 * the summed writeSession counts would pass MAX_BACKUP_BODY_SIZE, and returns how many were
	 * batched. Expired, file-passivated, empty, failing and oversized sessions are removed and not
	 * sent.
	 */
	private int serializeSessions(final Collection<MemoryReplicateSession> replicateSessions, final List<ByteArray> byteArrayList) {
		int sessionCount = 0;
		int totalMessageCount = 0;
		// The starting size, used only in the buffer-full log.
		final int batchCount = replicateSessions.size();

		Iterator<MemoryReplicateSession> it = replicateSessions.iterator();
		List<ByteArray> thisSessionByteArrayList;
		Object obj;
		int messageCount;

		while (it.hasNext()) {
			obj = it.next();
			// The collection is typed, so this check removes only null entries.
			if (!(obj instanceof MemoryReplicateSession)) {
				it.remove();
				continue;
			}

			MemoryReplicateSession memoryReplicateSession = (MemoryReplicateSession) obj;
			if (memoryReplicateSession.isExpired()) {
				it.remove();
				continue;
			}
			if (memoryReplicateSession.isFilePassivated()) {
				it.remove();
				if (logger.isLoggable(JeusMessage_Session_Distributed.IgnoreFailBackPassivated_3301_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.IgnoreFailBackPassivated_3301_LEVEL, JeusMessage_Session_Distributed.IgnoreFailBackPassivated_3301, new String[] { threadName, memoryReplicateSession.getInternalId() });
				}
				continue;
			}

			// serialize this session
			thisSessionByteArrayList = new ArrayList<ByteArray>();
			// Each session is serialized into its own list, so a rejected or failing session adds
			// nothing to the batch output.
			try {
				messageCount = serialize(memoryReplicateSession, thisSessionByteArrayList);
				if (messageCount == 0) {
					// nothing was serialized, so there is nothing to replicate
					it.remove();
					continue;
				}
			} catch (IllegalStateException ise) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL, JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372, memoryReplicateSession.getInternalId(), ise);
				}
				it.remove(); // we neglect the error_session remove
				continue;
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785, memoryReplicateSession.getInternalId(), e);
				}
				it.remove(); // we neglect the error_session remove
				continue;
			}

			// A single session over the limit could never fit in any batch, so it is discarded
			// rather than retried.
			if (messageCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL, JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187, new String[] { memoryReplicateSession.getInternalId(), String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE), String.valueOf(messageCount) });
				}
				it.remove(); // we neglect the error_session remove
				continue;
			}

			totalMessageCount += messageCount;
			// batch size is more than the backup body limit
			if (totalMessageCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
				// Example: if the limit were 100 and the batch so far summed 70, a session
				// counting 40 brings the total to 110 and ends the batch. That session is not
				// removed, so the next call serializes it again as the first entry of a new batch.
				if (logger.isLoggable(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL, JeusMessage_Session_Distributed.BackupBufferFull_3114, new String[] { String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE), String.valueOf(totalMessageCount), String.valueOf(batchCount), String.valueOf(sessionCount) });
				}

				break;
			}

			sessionCount++;
			byteArrayList.addAll(thisSessionByteArrayList);
			// The session is removed only after its bytes are in the batch.
			it.remove();

			if (sessionCount >= this.maxFailBackSessionSize) {
				break;
			}
		}

		return sessionCount;
	}
}
