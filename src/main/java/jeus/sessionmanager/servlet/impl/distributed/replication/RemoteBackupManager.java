/*
 * Queues serialized session backups for a background sender and starts one-off threads for dump
 * backup and fail-back. The constructor creates a bounded queue and a DistributedBackupWork that
 * consumes it on a named thread. backup either hands a session to that work for immediate sending,
 * or serializes it and appends it through add to the current DistributedBackupList. dumpedBackup
 * and failback start a new thread on each call, around a fresh DumpBackupWork or FailBackWork.
 * destroy clears the queue and interrupts the sender.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

public class RemoteBackupManager {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/**
	 * Bounded by the configured backup queue size and shared with DistributedBackupWork, which
	 * receives it in the constructor.
	 */
	private final BlockingQueue<DistributedBackupList<List<ByteArray>>> backupListQ;
	private DistributedBackupWork distributedBackupWork;
	private DynamicRemoteWebEngine remoteEngine;
	private SCAddress localId;
	/**
	 * add puts each new list on the queue as soon as it creates it, then keeps appending to that
	 * same object until the list reports it is full.
	 */
	private DistributedBackupList<List<ByteArray>> backupList;
	private Thread backupThread;

	private DistributedSessionManagerConfig managerConfig;

	public RemoteBackupManager(SCAddress localId, DynamicRemoteWebEngine dynamicRemoteEngine, DistributedSessionManagerConfig managerConfig) {
		this.localId = localId;
		this.remoteEngine = dynamicRemoteEngine;
		this.managerConfig = managerConfig;

		backupListQ = new LinkedBlockingQueue<>(managerConfig.getBackupQueueSize());
		distributedBackupWork = new DistributedBackupWork(backupListQ, dynamicRemoteEngine, localId);
		startBackupThread();
	}

	private void startBackupThread() {
		backupThread = new Thread(distributedBackupWork);
		backupThread.setName("distributed-session-backup-thread");
		backupThread.start();
	}

	public void destroy() {
		backupListQ.clear();
		backupThread.interrupt();

		backupList = null;
		distributedBackupWork = null;
	}

	/**
	 * When needToBackup is false, the session is only logged by id. Otherwise synchronousSending
	 * chooses between an immediate send and the queued path.
	 */
	public void backup(JeusDistributableWebSession session, boolean synchronousSending) throws Exception {
		// check backup available
		if (distributedBackupWork.needToBackup()) {
			if (synchronousSending) {
				distributedBackupWork.sendNow(session);
			} else {
				List<ByteArray> serializedSession = new ArrayList<ByteArray>();

				try {
					// The session gets needUpdateOnlyAccess and decides how much to write; the
					// returned size is used only for logging.
					int size = session.serializeSessionForReplication(serializedSession, session.needUpdateOnlyAccess());
					if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerialize_2701, new Object[] { session.getInternalId(), String.valueOf(size) });
					}

					add(session.getInternalId(), serializedSession);
				} finally {
					// Clear accessedAttributeSet because its job was done.
					session.getAccessedAttributeSet().clear();
					// The finally block resets both access-tracking fields even when serialization
					// or the queue put throws, so the next backup starts fresh.
					session.setNeedUpdateOnlyAccess(false);
				}
			}
		} else {
			if (logger.isLoggable(JeusMessage_Session_Distributed.BackupIsNotAvailable_3101_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.BackupIsNotAvailable_3101_LEVEL, JeusMessage_Session_Distributed.BackupIsNotAvailable_3101, session.getId());
			}
		}
	}

	/**
	 * Synchronized so that concurrent backup calls cannot both replace a full list or interleave
	 * appends. A blocking put holds the monitor, so other callers of add wait as well.
	 */
	private synchronized void add(String id, List<ByteArray> data) throws Exception {
		if ((backupList == null) || (!backupList.add(id, data))) {
			// backup list is null or full
			backupList = new DistributedBackupList<>(managerConfig.getBackupUnitSize());
			// A fresh list always takes the entry that did not fit, so no data is lost when the
			// list rolls over.
			backupList.add(id, data);

			// This size check lets the ignore-flow-control branch skip the put rather than block
			// when the queue is at capacity.
			if (backupListQ.size() < managerConfig.getBackupQueueSize()) {
				backupListQ.put(backupList);
			} else {
				if (!managerConfig.ignoreFlowControl()) {
					// with flow control, wait for room in the queue; otherwise the list is dropped
					backupListQ.put(backupList);
				}
			}
		}
	}

	/**
	 * Restarts the same DistributedBackupWork, and therefore the same queue, on a new thread; the
	 * replacement thread keeps the default thread name.
	 */
	public void checkBackupThread() {
		if (!backupThread.isAlive()) {
			backupThread = new Thread(distributedBackupWork);
			backupThread.start();
		}
	}

	/**
	 * Raw-type overload; the map is handed unchecked to DistributedBackupList.add.
	 */
	@SuppressWarnings("unchecked")
	public void dumpedBackup(Map sessions) {
		if (sessions.size() == 0) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.DumpBackupSkipNoSession_3109_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.DumpBackupSkipNoSession_3109_LEVEL, JeusMessage_Session_Distributed.DumpBackupSkipNoSession_3109, managerConfig.getSessionManagerName());
			}

			return;
		}

		/* Make new DumpBackupWork */
		DumpBackupWork dumpBackupWork = new DumpBackupWork(remoteEngine, localId, managerConfig);

		/* Set the distributed backup list on the DumpBackupWork */
		DistributedBackupList dumpBackupList = new DistributedBackupList(managerConfig.getBackupUnitSize());
		dumpBackupList.add(sessions);

		dumpBackupWork.setDumpBackupList(dumpBackupList);

		/* Start the DumpBackupThread */
		Thread dumpBackupThread = new Thread(dumpBackupWork);
		dumpBackupThread.setName("dump-backup-thread");
		dumpBackupThread.start();
	}

	/**
	 * Same flow as the Map overload, for a collection of entries; an empty input only produces a
	 * log entry.
	 */
	public void dumpedBackup(Collection<Map.Entry<String, WebSession>> sessions) {
		if (sessions.size() == 0) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.DumpBackupSkipNoSession_3109_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.DumpBackupSkipNoSession_3109_LEVEL, JeusMessage_Session_Distributed.DumpBackupSkipNoSession_3109, managerConfig.getSessionManagerName());
			}

			return;
		}

		/* Make new DumpBackupWork */
		DumpBackupWork dumpBackupWork = new DumpBackupWork(remoteEngine, localId, managerConfig);

		/* Set the distributed backup list on the DumpBackupWork */
		DistributedBackupList<WebSession> dumpBackupList = new DistributedBackupList<>(managerConfig.getBackupUnitSize());
		dumpBackupList.add(sessions);

		dumpBackupWork.setDumpBackupList(dumpBackupList);

		/* Start the DumpBackupThread */
		Thread dumpBackupThread = new Thread(dumpBackupWork);
		dumpBackupThread.setName("dump-backup-thread");
		dumpBackupThread.start();
	}

	/**
	 * The per-packet session cap comes from the jeus.sessionmanager.dumpbackup.max property, and
	 * each call starts its own fail-back thread.
	 */
	public void failback(String targetServer, Collection<MemoryReplicateSession> needFailBackSessions, String managerName) {
		/* Make new FailBackWork and set the sessions */
		FailBackWork failBackWork = new FailBackWork(remoteEngine, localId, managerConfig.getProperty("jeus.sessionmanager.dumpbackup.max", Integer.class).intValue());
		failBackWork.setBackupList(targetServer, needFailBackSessions);

		/* Start the fail-back thread */
		Thread failBackThread = new Thread(failBackWork);
		// The thread name carries the target server and manager name, so concurrent fail-back
		// threads can be told apart in logs.
		failBackThread.setName("fail-back-thread[" + targetServer + ":" + managerName + "]");
		failBackThread.start();
	}

}
