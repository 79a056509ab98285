/*
 * Keeps a web application's local sessions in memory and moves them out through a passivation
 * manager, bringing them back when they are looked up. A scavenge pass returns the sessions that
 * fail validation and stores those whose passivation check passes. It then trims the remaining
 * active sessions by a count threshold or, only if that step stored none, by a memory threshold.
 * Threshold passivation walks the inherited orderedSessionSet from its start, and each lookup
 * moves an id to its end, so recently fetched sessions are taken last. A shared atomic count of
 * file-passivated sessions is reset by scavenge, adjusted by activation, put and remove, and
 * subtracted from the inherited session count to give the active count.
 */
package jeus.sessionmanager.servlet.impl.distributed.station;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.passivation.WebSessionPassivationManager;
import jeus.sessionmanager.servlet.impl.standard.station.LocalSessionStation;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Station component which is managing local session.
 * This station implementation separates sessions from local memory according to the passivation strategy.
 * 
 * Sessions are passivated when they time out for passivation, when the active session count
 * reaches the count threshold, or when the accumulated serialized session data reaches the memory threshold.
 */
public class AdvancedLocalSessionStation extends LocalSessionStation {
	
	/**
	 * Number of file-passivated sessions; atomic because scavenge, lookups, puts and removals all
	 * update it.
	 */
	private final AtomicInteger passivatedSessionCount;
	private DistributedSessionManagerConfig managerConfig;
	private ServletContextConfig sessionConfig;
	
	private WebSessionPassivationManager passivationManager;

	/**
	 * Read once in the constructor, so later changes to the config's ratio do not reach this
	 * station.
	 */
	private double PASSIVATION_RATIO;
	
	public AdvancedLocalSessionStation(ServletContextConfig sessionConfig, DistributedSessionManagerConfig managerConfig) {
		this.sessionConfig 		  = sessionConfig;
		this.managerConfig 		  = managerConfig;
		this.passivationManager  = new WebSessionPassivationManager(managerConfig);
		this.passivatedSessionCount = new AtomicInteger();
		PASSIVATION_RATIO = managerConfig.getPassivationRatio();
	} 
	
	public void clear() {
		// The inherited map is cleared before the passivation manager is destroyed.
		super.clear();
		if (passivationManager != null) {
			passivationManager.destroy();
		}
	}

	//============        below for Passivation / Activation              ============= 

	public void activate(WebSession session) throws Exception {
		try {
			doActivate(session);
		} catch (Exception e) {
			// The failure is logged here and rethrown unchanged, and the boolean from doActivate
			// is dropped.
			if (logger.isLoggable(JeusMessage_Session_Default.SessionActivationFailedByException_8014_LEVEL)) {
				logger.log(JeusMessage_Session_Default.SessionActivationFailedByException_8014_LEVEL,
						JeusMessage_Session_Default.SessionActivationFailedByException_8014, e);
			}
			throw e;
		}
	}

	/**
	 * Returns true after restoring a file- or remote-passivated session; otherwise returns
	 * whatever deSerializeForService reports.
	 */
	private boolean doActivate(WebSession session) throws Exception {
		JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;

		if (distSession.isFilePassivated()) {	
			// A session that holds no serialized form gets its bytes back from local storage
			// first; if storage returns null, the session is deserialized from whatever it already
			// holds.
			if (!distSession.isSerialized()) {
				MemoryReplicateSession byteSession = passivationManager.getLocalStorageSession(session.getInternalId(), true);
				if (byteSession != null) {
					distSession.setMemoryReplicateSession(byteSession);
				}
			}
			distSession.deSerializeForActivation();
			distSession.setFilePassivated(false);
			// Only file passivation is tracked in the counter, so the remote branch below leaves
			// it unchanged.
			passivatedSessionCount.decrementAndGet();
			return true;
		} else if (distSession.isRemotePassivated()) {
			distSession.deSerializeForActivation();
			distSession.setRemotePassivated(false);
			return true;
		} else {
			return distSession.deSerializeForService();
		}
	}
	
	

	//============        below for Passivation Scavenger              ============= 
	
	public List<WebSession> scavenge(Integer intervalSec) {
		// Counts file-passivated sessions from scratch; the total replaces the counter at the end
		// of the pass.
		int totalPassivatedSessionCount = 0;

		int timePassivatedSessionCount = 0;
		long passivationTo = managerConfig.getPassivationTimeout();
		long currentTime = System.currentTimeMillis();
		
		ArrayList<WebSession> invalidateSession = new ArrayList<WebSession>();
		int activeSessionCount = 0;
		// Sum of getSerializeCount over sessions left active, compared later with the memory
		// threshold.
		int activeSessionMemory = 0;
		
		for (Map.Entry<String, WebSession> sessionEntry : sessions.entrySet()) {
			WebSession session = sessionEntry.getValue();
			if (session instanceof JeusDistributableWebSession) {

				JeusDistributableWebSession distributableWebSession = (JeusDistributableWebSession) session;
				// Sessions missing a context config get this station's config before validation
				// uses it.
				if (session.getServletContextConfig() == null) {
					session.setServletContextConfig(sessionConfig);
				}
				// A null interval means each session is validated against its own max inactive
				// interval.
				int interval = (intervalSec == null ? session.getMaxInactiveInterval() : intervalSec);

				// Invalid sessions are only collected here; removing them is left to the caller of
				// scavenge.
				if (!validate(session, interval)) {
					invalidateSession.add(session);

				} else {
					if (distributableWebSession.isFilePassivated()) {
						totalPassivatedSessionCount++;
						
					} else {
						// The data version is read before the passivation check and passed to
						// storeSession with the session.
						int dataVersion = distributableWebSession.getConcurrentDataVersion();
						boolean isPassivated = false;
						
						// if passivation check is true, passivate session 
						if (distributableWebSession.checkPassivation(currentTime, passivationTo)) {
							try {
								if (passivationManager.storeSession(distributableWebSession, dataVersion)) {
									// A stored session leaves the access order so the threshold
									// passes below cannot pick it again.
									orderedSessionSet.remove(sessionEntry.getKey());
									totalPassivatedSessionCount++;
									timePassivatedSessionCount++;
									isPassivated = true;
								}
							} catch (Exception e) {}
						}
						// if session is not passivated, count it for the passivation threshold checks.
						if (!isPassivated) {
							activeSessionCount++;
							activeSessionMemory += distributableWebSession.getSerializeCount();
						}
					}
				}
			}
		}
		
		if (timePassivatedSessionCount > 0 && logger.isLoggable(JeusMessage_Session_Distributed.LocalSessionPassivateByTimeout_1509_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.LocalSessionPassivateByTimeout_1509_LEVEL,
					JeusMessage_Session_Distributed.LocalSessionPassivateByTimeout_1509, 
					new String[] { managerConfig.getSessionManagerName(), String.valueOf(passivationTo), String.valueOf(timePassivatedSessionCount)});
		}

		int passivateByThreshold = 0;
		//Passivation count check.
		if (managerConfig.getPassivationCountThreshold() > 0) {
			passivateByThreshold = checkCountPassivation(activeSessionCount, managerConfig.getPassivationCountThreshold());
		}
		//Passivation session data amount check.
		if (passivateByThreshold == 0 && managerConfig.getPassivationMemoryThreshold() > 0) {
			passivateByThreshold = checkSessionMemoryPassivation(activeSessionMemory, managerConfig.getPassivationMemoryThreshold());
		}
		//current application passivated session count
		passivatedSessionCount.set(totalPassivatedSessionCount + passivateByThreshold);

		return invalidateSession;
	}

	/**
	 * count threshold for maximum allowed session count 
	 **/
	private int checkCountPassivation(int activeSessionCount, int countThreshold) {
		if (activeSessionCount < countThreshold) {
			return 0;
		}

		// Example: 120 active sessions, a threshold of 100 and a ratio of 0.8 give a target of 120
		// - 80 = 40 sessions to store.
		int passivationTargetCount = activeSessionCount - (int) (countThreshold  * PASSIVATION_RATIO);
		Set<String> snapSet = new LinkedHashSet<String>();
		// Iterating a copy lets the loop remove ids from orderedSessionSet and lets getSession
		// reorder it without disturbing the walk.
		snapSet.addAll(orderedSessionSet);
		Iterator<String> iterator = snapSet.iterator();

		int passivateCount = 0;
		while (iterator.hasNext() && passivateCount < passivationTargetCount) {
			String sessionId = iterator.next();
			// This goes through the one-argument getSession, so the session is activated and moved
			// to the end of the order before it is stored.
			WebSession session = getSession(sessionId);
			if (session instanceof JeusDistributableWebSession) {
				JeusDistributableWebSession distributableWebSession = (JeusDistributableWebSession) session;
				int dataVersion = distributableWebSession.getConcurrentDataVersion();

				// A session whose store fails is skipped and does not count toward the target, so
				// the loop moves on to the next id.
				if (passivationManager.storeSession(distributableWebSession, dataVersion)) {
					orderedSessionSet.remove(sessionId);
					passivateCount++;
				}
			}
		}
		if (passivateCount > 0 && logger.isLoggable(JeusMessage_Session_Distributed.LocalSessionPassivateByCount_1504_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.LocalSessionPassivateByCount_1504_LEVEL,
					JeusMessage_Session_Distributed.LocalSessionPassivateByCount_1504, 
					new String[] { managerConfig.getSessionManagerName(), String.valueOf(countThreshold), String.valueOf(passivateCount)});
		}
		
		// Returned so scavenge can add threshold-passivated sessions to the counter.
		return passivateCount;
	}

	/**
	 * allowed local session accumulated data amount limitation.
	 */
	private int checkSessionMemoryPassivation(int totalActiveSessionMemory, int memoryThreshold) {
		if (totalActiveSessionMemory < memoryThreshold) {
			return 0;
		}

		// Example: 1200 in memory, a threshold of 1000 and a ratio of 0.8 give a target of 400, and
		// storing continues while the stored total is at most 400 and ids remain.
		int memoryPassivationTarget = totalActiveSessionMemory - (int) (memoryThreshold  * PASSIVATION_RATIO);
		// snapshot of the ordered session set
		Set<String> snapSet = new LinkedHashSet<String>(orderedSessionSet);
		Iterator<String> iterator = snapSet.iterator();
		int passivatedMemory = 0;
		int passivateCount = 0;
		// The stored total is checked before each session, so the last session stored may carry it
		// past the target.
		while (iterator.hasNext() && memoryPassivationTarget >= passivatedMemory) {
			String sessionId = iterator.next();
			WebSession session = getSession(sessionId);
			if (session instanceof JeusDistributableWebSession) {
				JeusDistributableWebSession distributableWebSession = (JeusDistributableWebSession)session;
				int dataVersion = distributableWebSession.getConcurrentDataVersion();
				
				if (passivationManager.storeSession(distributableWebSession, dataVersion)) {
					// The snapshot entry is dropped whether or not storing succeeds; only a
					// success also leaves the live order.
					iterator.remove();
					orderedSessionSet.remove(sessionId);
					// The session's size is read after storing and added to the total that ends
					// the loop.
					passivatedMemory += distributableWebSession.getSerializeCount();
					passivateCount++;
				} else {
					iterator.remove();
				}
			} else {
				iterator.remove();
			}
		}

		if (passivateCount > 0 && logger.isLoggable(JeusMessage_Session_Distributed.LocalSessionPassivateByMemory_1505_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.LocalSessionPassivateByMemory_1505_LEVEL,
					JeusMessage_Session_Distributed.LocalSessionPassivateByMemory_1505, 
					new String[] { managerConfig.getSessionManagerName(), String.valueOf(memoryThreshold), String.valueOf(passivateCount)});
		}
		return passivateCount;
	}
	
	/**
	 * Get operation which include the session activation automatically.
	 **/
	public WebSession getSession(String internalId) {
		// Every plain lookup activates the session and moves its id to the end of the access
		// order.
		return getSession(internalId, true);
	}

	public WebSession getSession(String internalId, boolean needActivation) {
		// The result comes from the inherited map; a missing id or a session of another type
		// yields null below.
		WebSession webSession = super.getSession(internalId);
		if (webSession instanceof JeusDistributableWebSession) {
			JeusDistributableWebSession session = (JeusDistributableWebSession)webSession;
			// A file-passivated session gets its stored bytes back before activation, even when
			// activation is not requested.
			if (session.isFilePassivated()) {
				MemoryReplicateSession byteSession = passivationManager.getLocalStorageSession(internalId, true);
				if (byteSession != null) {
					session.setMemoryReplicateSession(byteSession);
				}
			}
			if (needActivation) {
				try {
					activate(session);
				} catch (Exception e) {
					// Activation errors are printed and swallowed, so the caller still receives
					// the session.
					e.printStackTrace();
				}
			}

			// move the session to the end of the access order
			if (containsKey(internalId)) {
				orderedSessionSet.remove(internalId);
				orderedSessionSet.add(internalId);
			}
			return session;
		} else {
			return null;
		}
	}
	
	public WebSession removeSession(String sessionId) {
		// Expects distributable sessions; the cast fails for any other kind of stored value.
		JeusDistributableWebSession removalSession = (JeusDistributableWebSession) super.removeSession(sessionId);
		
		if (removalSession != null && removalSession.isFilePassivated()) {
			passivatedSessionCount.decrementAndGet();
		}
		// The stored copy is removed even when the in-memory session was absent or not
		// file-passivated.
		passivationManager.removeSession(sessionId);
		
		return removalSession;
	}
	
	public WebSession putSession(String internalId, WebSession session) {
		JeusDistributableWebSession beforeSession = (JeusDistributableWebSession) super.putSession(internalId, session);
		
		// Replacing a file-passivated session drops its count and its stored copy, since the new
		// session takes its place.
		if (beforeSession != null && beforeSession.isFilePassivated()) {
			passivatedSessionCount.decrementAndGet();
			passivationManager.removeSession(internalId);
		}
		
		JeusDistributableWebSession putSession = (JeusDistributableWebSession) session;
		// The new session is counted if it arrives already file-passivated.
		if (putSession.isFilePassivated()) {
			passivatedSessionCount.incrementAndGet();
		}

		return beforeSession;
	}
	
	public int getActiveSessionCount() {
		// Active means held in the map and not file-passivated; remote-passivated sessions still
		// count as active.
		return sessionCount.get() - passivatedSessionCount.get();
	}
	
	public int getPassivatedSessionCount() {
		return passivatedSessionCount.get();
	}
}
