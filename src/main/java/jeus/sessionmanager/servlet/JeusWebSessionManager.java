/*
 * Base session manager for one web context. It keeps sessions in a local station and wraps lookup,
 * creation, destruction, scavenging and id changes around abstract hooks that subclasses fill in.
 * getSession goes through doGetSession and then validate, and validate invalidates an expired
 * session as it is looked up. createSession strips routing information from the id before
 * doCreateSession and then calls listeners. destroy calls listeners in reverse order and always
 * ends with session.destroy(). Nothing in this class assigns localStation, so it has to be set
 * before start, stop or any station-backed call.
 */
package jeus.sessionmanager.servlet;

import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.station.SessionStation;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.SecureSessionIdGenerator;
import jeus.util.logging.JeusLogger;

public abstract class JeusWebSessionManager extends LifeCycleSupport implements WebSessionManager
{
	protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;
	protected final SessionManagerConfig managerConfig;
	protected final SessionFactory sessionFactory;
	/**
	 * Not final, because setSessionConfig can replace it later; each config that is set gets a
	 * back reference to this manager.
	 */
	protected ServletContextConfig sessionConfig;
	
	protected String managerName;
	
	/**
	 * Sessions are stored under their internal id: addSession and changeSessionId put and remove
	 * entries by getInternalId(), not by the external id.
	 */
	protected SessionStation<WebSession> localStation;

	/**
	 * Stamp of the last scavenge run. It is reset to -1 on start and stop, so the next call with
	 * any other stamp runs, and a repeated call with the same stamp is skipped.
	 */
	private long scavengeTimeStamp;

	
	public JeusWebSessionManager(
		String managerName,
		SessionFactory sessionFactory,
		ServletContextConfig sessionConfig,
		SessionManagerConfig managerConfig
	)
	
	{
		this.managerName = managerName;
		this.managerConfig = managerConfig;
		this.sessionConfig = sessionConfig;
		
		// A null config is accepted here; the back reference can then be set later through
		// setSessionConfig.
		if(this.sessionConfig != null)
		{
			this.sessionConfig.setWebSessionManager(this);
		}
		
		this.shared = false;
		
		this.sessionFactory = sessionFactory;
	}
	
	@Override
	protected void doStart(Object[] param)  throws Throwable
	{
		scavengeTimeStamp = -1;
	}
	
	@Override
	protected void doStop(Object[] param)  throws Throwable
	{
		// Sessions must be invalidated before the station is cleared, because
		// handleSessionsForStop iterates localStation.values(); clearing first would leave nothing
		// to invalidate.
		handleSessionsForStop();
		
		localStation.clear();
		
		scavengeTimeStamp = -1;
	}

	//Stop 할 때 Session들을 어떻게 처리할 것인가 ? ..
	//Stand alone에서는? clustered , stickied에서는?
	protected void handleSessionsForStop() {
		for (WebSession session : localStation.values()) {
			((JeusWebSession) session).invalidateInternal();
		}
	}
	
	protected String generateSessionId() {
		return SecureSessionIdGenerator.generateId();
	}
	
	/**
	 * When enabled, the station prepares its reload persistence. When disabled, sessions are
	 * dropped with clear() instead of being invalidated, so no destroy listeners run from here.
	 */
	public void prepareReloadPersist(boolean enabled) {
		if(enabled) {
			localStation.prepareReloadPersist();
		} else {
			localStation.clear();
		}
	}
	
	public void performReloadPersist() {
		localStation.performReloadPersist();
	}
	
	/**
	 * Runs one expiry pass: count the sessions, ask the station for expired ones with a null
	 * interval, invalidate each, then log the totals.
	 */
	protected void doScavenge() {
		//Get Total Session Count.;
		int totalSessionCount = localStation.getTotalSessionCount();
		
		// An empty station only logs and returns, so station.scavenge is never called with nothing
		// to scan.
		if (totalSessionCount <= 0) {
			if (logger.isLoggable(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL)) {
				logger.log(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL,
						JeusMessage_Session_Default.LocalSessionIsEmpty_2002,
						getInfo());
			}
			
			return;
		}
		
		//Find Timed out session;
		List<WebSession> invalidateSessionList = localStation.scavenge(null);
				
		//Invalidate sessions;
		int invalid = invalidateSessionList.size();
		
		// The total is read before scavenging. For example, 10 sessions with 3 expired gives valid
		// = 7 and invalid = 3.
		int valid = totalSessionCount - invalid;
		
		if (invalid > 0) {
			for (WebSession invalidateSession : invalidateSessionList) {
				((JeusWebSession)invalidateSession).invalidateInternal();
			}
			
			if (logger.isLoggable(JeusMessage_Session_Default.SessionScavengeResult_2001_LEVEL)) {
				logger.log(JeusMessage_Session_Default.SessionScavengeResult_2001_LEVEL,
						JeusMessage_Session_Default.SessionScavengeResult_2001,
						new String[] {
							getInfo(),
							String.valueOf(totalSessionCount),
							String.valueOf(valid),
							String.valueOf(invalid)
						});
			}
		} else {
			// With nothing expired, the totals are logged at FINE with no level check first.
			logger.log(Level.FINE,
					JeusMessage_Session_Default.SessionScavengeResult_2001,
					new String[] {
						getInfo(),
						String.valueOf(totalSessionCount),
						String.valueOf(valid),
						String.valueOf(invalid)
					});
		}

	}
	
	/**
	 * Returns whichever argument is non-null when the other is null, and null when both are null.
	 * On equal access times session1 wins; for example, both at 1000 ms returns session1.
	 */
	protected WebSession selectLatestAccessedSession(WebSession session1, WebSession session2) {
		if (session2 == null) {
			return session1;
		} else if (session1 == null) {
			return session2;
		}
		
		return (session1.getLastAccessedTime() >= session2.getLastAccessedTime()) ? session1 : session2;
	}
	
	/**
	 * Locks the session so the remove, rename and re-add sequence is not interleaved with other
	 * code synchronized on the same session. Removing under the old internal id comes before the
	 * rename because the station is keyed by internal id; the session is then stored again under
	 * its new internal id. A null removal means the session is no longer in the station, which is
	 * reported as invalidated. The caller gets the external id from getId().
	 */
	public String changeSessionId(WebSession session) {	
		synchronized (session) {
			WebSession targetSession = this.removeSession(session.getInternalId());
			
			if(targetSession == null){
				throw new IllegalStateException("The session was invalidated.");
			}
			
			String newSessionId = generateSessionId();
			targetSession.changeSessionId(newSessionId);
			this.addSession(targetSession.getInternalId(), targetSession);
			
			return targetSession.getId();
		}
	}

	/**
	 * Asks the sticky router for a replacement cookie id; null means no rerouting is needed and is
	 * passed straight back. The rest only builds a log entry.
	 */
	public String rerouteCookie(String requestedSessionId){
		StickyRouter stickyRouter = sessionConfig.getStickyRouter();

		String newId = stickyRouter.rerouteCookie(requestedSessionId);

        if (newId == null){
            return null;
        }

        if (logger.isLoggable(JeusMessage_Session_Default.SessionReroutingCookie_7100_LEVEL)){
            String beforeRawSticky;
            // The old routing part is whatever follows the first '.'. For "abc.xyz" it is "xyz",
            // which is decoded. "abc." and ids with no dot, or with a dot at position 0, log
            // "NULL".
            int pos = requestedSessionId.indexOf('.');
            if (pos <= 0){
                beforeRawSticky = "NULL";
            } else {
                beforeRawSticky = requestedSessionId.substring(pos + 1);
                if (!beforeRawSticky.isEmpty()) {
                    beforeRawSticky = stickyRouter.decodeSticky(beforeRawSticky);
                } else {
                    beforeRawSticky = "NULL";
                }
            }

            String afterRawSticky = stickyRouter.getRoutingInfo()[0];

            logger.log(JeusMessage_Session_Default.SessionReroutingCookie_7100_LEVEL,
                    JeusMessage_Session_Default.SessionReroutingCookie_7100,
                    new Object[]{requestedSessionId, newId, beforeRawSticky, afterRawSticky});
	    }

		return newId;
	}
	
	protected JeusWebSession getLocalSession(String internalId)
	{
		return (JeusWebSession) localStation.getSession(internalId);
	}
	
	public WebSession removeSession(String sessionId)
	{
		return localStation.removeSession(sessionId);		
	}
	
	protected WebSession addSession(String internalId, WebSession session)
	{
		return localStation.putSession(internalId, session);	
	}
	
	/**
	 * Uses doGetSession directly without validate, so an expired session still counts as existing
	 * here and is not invalidated by this check.
	 */
	public final boolean isSessionExist(String externalSessionId) {
		if (externalSessionId == null) {
			return false;
		}
		
		WebSession session = this.doGetSession(externalSessionId);
		
		return (session != null);
	}
	
	/**
	 * Also skips expiry validation: any session doGetSession finds is invalidated, and true is
	 * returned.
	 */
	public final boolean invalidateSession(String externalSessionId) {
		if (externalSessionId == null) {
			return false;
		}
		
		WebSession session = this.doGetSession(externalSessionId);
		
		if(session == null) {
			return false;
		} else {
			((JeusWebSession)session).invalidateInternal();
			return true;
		}
	}
	
	public int getAllSessionCount() {
		return localStation.getTotalSessionCount();
	}
	
	public int getActiveSessionCount() {
		return localStation.getActiveSessionCount();
	}

	/**
	 * This and the backup, passivation, timeout and file getters below return fixed values, and
	 * their setters do nothing. Subclasses that support those features override them.
	 */
	public int getPassivatedSessionCount() {
		return 0;
	}
	
	public List<String> getLocalSessionKeys() {
		return localStation.getSessionKeys();
	}
	
	public String getBackupServerName() {
		return null;
	}

	public long getPassivationTimeout() {
		return -1;
	}

	public void setPassivationTimeout(long timeout) {
	}
	
	public long getReadTimeout() {
		return 0;
	}

	public void setReadTimeout(long value) {
	}
	
	public long getConnectTimeout() {
		return 0;
	}

	public void setConnectTimeout(long value) {
	}
	
	public boolean useFile() {
		return false;
	}
	
	public long getBackupSessionCount() {
		return 0;
	}

	public long getBackupFileDbSize() {
		return 0;
	}

	public long getConnectionCount() {
		return 0;
	}

	public long getLocalFileDbSize() {
		return 0;
	}

	public long getPassivatedBackupSessionCount() {
		return 0;
	}
	
	/**
	 * Converts minutes to seconds before asking the station for sessions idle longer than that;
	 * for example, timeMin 30 passes 1800. It returns how many sessions were invalidated, 0 for an
	 * empty station, and logs only when at least one was removed.
	 */
	public int removeTimeExceededSession(int timeMin) {
		//Get Total Session Count.;
		int totalSessionCount = localStation.getTotalSessionCount();
		
		if (totalSessionCount <= 0) {
			return 0;
		}
		
		//Find Timed out session;
		Integer intervalSec = timeMin * 60;
		List<WebSession> invalidateSessionList = localStation.scavenge(intervalSec);
				
		//Invalidate sessions;
		int invalid = invalidateSessionList.size();
		
		if (invalid > 0) {
			for (WebSession invalidateSession : invalidateSessionList) {
				((JeusWebSession)invalidateSession).invalidateInternal();
			}
			
			int valid = totalSessionCount - invalid;
		
			if (logger.isLoggable(JeusMessage_Session_Default.SessionRemovalByCommand_2521_LEVEL)) {
				logger.log(JeusMessage_Session_Default.SessionRemovalByCommand_2521_LEVEL,
						JeusMessage_Session_Default.SessionRemovalByCommand_2521,
						new String[] {
							getInfo(),
							String.valueOf(timeMin),
							String.valueOf(totalSessionCount),
							String.valueOf(valid),
							String.valueOf(invalid)
						});
			}
		}
		
		return invalid;
	}
	
	/**
	 * Sorts in place by last access time, oldest first, so the list returned by the station must
	 * be modifiable.
	 */
	public List<HttpSession> getMonitorableSessions(int count, boolean valid) {
		List<HttpSession> monitorableSessions = localStation.getMonitorableSessions(count, valid);
		
		monitorableSessions.sort(Comparator.comparingLong(HttpSession::getLastAccessedTime));
		
		return monitorableSessions;
	}

	/**
	 * Strips the routing suffix to get the internal key, then returns the session's monitoring
	 * view, or null if the session is not local. No expiry check is made.
	 */
	public HttpSession getMonitorableSession(String id) {
		StickyRouter stickyRouter = sessionConfig.getStickyRouter();
		
		String internalId = stickyRouter.strip(id);
		
		WebSession session = getLocalSession(internalId);
		
		return (session != null) ? session.getMonitorableSession() : null;
	}
	
	public long getValidSessionCount() {
		return localStation.getValidSessionCount();
	}

	public long getValidBackupSessionCount() {
		return 0;
	}
	
	public String getBackupTableInfo() {
		return null;
	}

	public String getSharedSessionScope() {
		return null;
	}
	
	public ServletContextConfig getSessionConfig() {
		return sessionConfig;
	}

	public void setSessionConfig(ServletContextConfig sessionConfig) {
		if (sessionConfig != null) {
			this.sessionConfig = sessionConfig;
			this.sessionConfig.setWebSessionManager(this);
		}
	}
	
	/**
	 * Reads the configured timeout, in seconds, from managerConfig rather than from any single
	 * session.
	 */
	public int getMaxInactiveInterval() {
		// In seconds.
		return managerConfig.getSessionTimeout();
	}
	
	public void setMaxInactiveInterval(int secondsInterval) {
		managerConfig.setSessionTimeout(secondsInterval);
	}
	
	/**
	 * Returns null for a null or empty id, for an unknown id, and for an expired session. In the
	 * expired case validate has already invalidated the session. Only a valid session gets
	 * access() when access is true.
	 */
	public final WebSession getSession(String externalSessionId, boolean access) {
		if (externalSessionId == null || externalSessionId.isEmpty()) {
			return null;
		}
		
		if (logger.isLoggable(JeusMessage_Session_Default.SessionFindStart_0110_LEVEL)) {
			logger.log(
					JeusMessage_Session_Default.SessionFindStart_0110_LEVEL,
					JeusMessage_Session_Default.SessionFindStart_0110,
					getInfo(), externalSessionId);
		}
		
		final WebSession session = doGetSession(externalSessionId);
		
		if (session == null) {
			return null;
		}
	
		if (validate(session)) {
			if (access) {
				session.access();
			}		
			
			return session;
		} else {	
			if (logger.isLoggable(JeusMessage_Session_Default.SessionFindNotValid_0111_LEVEL)) {
				logger.log(
					JeusMessage_Session_Default.SessionFindNotValid_0111_LEVEL,
					JeusMessage_Session_Default.SessionFindNotValid_0111,
					getInfo(), externalSessionId
				);
			}
		}
		
		return null;
	}
	
	/**
	 * A plain lookup never refreshes the session's last accessed time.
	 */
	public final WebSession getSession(String externalSessionId) {
		return getSession(externalSessionId, false);
	}
	
	protected abstract WebSession doGetSession(String externalSessionId);
	
	/**
	 * Checks the session against its own max inactive interval; a failed check invalidates the
	 * session as a side effect before false is returned.
	 */
	protected final boolean validate(WebSession session) {
		if(session == null) {
			return false;
		} else if(!session.validate(session.getMaxInactiveInterval())) {
			//Session is expired; so invalidate it
			((JeusWebSession)session).invalidateInternal();
			return false;
		} else {
			return true;
		}
	}
	
    public final WebSession createSession() {
		return createSession(null);
	}

    /**
     * Splices contextKey into a new random id at the given offset. For example, id "ABCDEF", index
     * 2 and key "xy" give "ABxyEF". StringBuilder.insert throws StringIndexOutOfBoundsException
     * unless 0 <= index <= the id's length.
     */
    public final WebSession createIndexedSession(int index, String contextKey) {
        String sessionId = this.generateSessionId();

        //TODO use original string buffer
        StringBuilder buffer = new StringBuilder(sessionId);
        buffer.insert(index, contextKey);
        sessionId = buffer.toString();

        return createSession(sessionId);
    }

    /**
     * A null id gets a newly generated one. Routing info is stripped so the subclass builds the
     * session under its internal id. Listeners run before the session is marked for update and
     * touched, so they see the session before its first access() from here.
     */
    public final WebSession createSession(String sessionId)  {
		if(sessionId == null) {
			sessionId = generateSessionId();
		}
		
		StickyRouter stickyRouter = getSessionConfig().getStickyRouter();
		final String internalSessionId = stickyRouter.strip(sessionId);
		
		WebSession session = doCreateSession(sessionConfig, internalSessionId);
		
		notifySessionCreatedEvent(session);
		
		if (logger.isLoggable(JeusMessage_Session_Default.SessionCreationListenerCall_2500_LEVEL)) {
			logger.log(JeusMessage_Session_Default.SessionCreationListenerCall_2500_LEVEL,
					JeusMessage_Session_Default.SessionCreationListenerCall_2500,
					new String[] {getInfo(), session.getId()});
		}
		
		session.setNeedUpdate(true);

		// Update the session's accessed time
		session.access();
		return session;
	}
	
	protected abstract WebSession doCreateSession(ServletContextConfig servletContextConfig, String internalSessionId);

	//TODO: hide this and lock pool..
	@Override
	public final void destroy(final WebSession session) {
		try {
			doDestroySession(session);

			// notify session destroy event at the last
			if (logger.isLoggable(JeusMessage_Session_Default.SessionDestructionListenerCall_2501_LEVEL)) {
				logger.log(JeusMessage_Session_Default.SessionDestructionListenerCall_2501_LEVEL,
						JeusMessage_Session_Default.SessionDestructionListenerCall_2501,
						new String[] { getInfo(), session.getId() });
			}
			
			notifySessionDestroyedEvent(session);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionDestroying_8100_LEVEL)) {
				logger.log(
						JeusMessage_Session_Default.ExceptionDuringSessionDestroying_8100_LEVEL,
						JeusMessage_Session_Default.ExceptionDuringSessionDestroying_8100,
						getInfo(), e);
			}
		} finally {
			session.destroy();
		}
	}
	
	protected abstract void doDestroySession(WebSession session);
	
	/**
	 * Same sequence as destroy but without the doDestroySession hook: only the log entry, the
	 * listener calls and the final session.destroy().
	 */
	protected final void destroyInternal(final WebSession session) {
		try {
			if (logger.isLoggable(JeusMessage_Session_Default.SessionRemovalBySessionServer_2520_LEVEL)) {
				logger.log(JeusMessage_Session_Default.SessionRemovalBySessionServer_2520_LEVEL,
						JeusMessage_Session_Default.SessionRemovalBySessionServer_2520,
						new String[] { getInfo(), session.getId() });
			}

			notifySessionDestroyedEvent(session);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionDestroying_8100_LEVEL)) {
				logger.log(
						JeusMessage_Session_Default.ExceptionDuringSessionDestroying_8100_LEVEL,
						JeusMessage_Session_Default.ExceptionDuringSessionDestroying_8100,
						getInfo(), e);
			}
		} finally {
			session.destroy();
		}
	}
	
	/**
	 * Any Throwable from the pass is swallowed. The stamp is still recorded in finally, so a
	 * failed pass is not retried for the same stamp.
	 */
	public void scavenge(long timeStamp){
		if (scavengeTimeStamp == timeStamp) {
			return;
		}
		
		try {
			if (logger.isLoggable(JeusMessage_Session_Default.StartSessionScavenge_2000_LEVEL)) {
				logger.log(
						JeusMessage_Session_Default.StartSessionScavenge_2000_LEVEL,
						JeusMessage_Session_Default.StartSessionScavenge_2000,
						getInfo()
				);
			}
			
			doScavenge();
		} catch(Throwable t) {
		
		} finally {
			scavengeTimeStamp = timeStamp;
		}
	}
	
	/**
	 * One HttpSessionEvent is shared by all listeners. A listener that throws is logged and the
	 * remaining listeners still run. No event is built when the list is null or empty.
	 */
	private void notifySessionCreatedEvent(WebSession session) {
		List<HttpSessionListener> listeners = session.getServletContextConfig().getHttpSessionListeners();
		if(listeners != null && listeners.size() > 0) {
			HttpSessionEvent event = new HttpSessionEvent(session.getHttpWrapper());
			for (HttpSessionListener listener : listeners) {
				try {
					listener.sessionCreated(event);
				} catch (Throwable t) {
					if (logger.isLoggable(
							JeusMessage_Session_Default.ExceptionDuringSessionListener_2510_LEVEL)) {
						logger.log(
								JeusMessage_Session_Default.ExceptionDuringSessionListener_2510_LEVEL,
								JeusMessage_Session_Default.ExceptionDuringSessionListener_2510,
								new String[] { getInfo(), session.getId() }, t);
					}
				}
			}
		}
	}
	
	private void notifySessionDestroyedEvent(WebSession session) {
		List<HttpSessionListener> listeners = session.getServletContextConfig().getHttpSessionListeners();
		if (listeners != null && listeners.size() > 0) {
			HttpSessionEvent event = new HttpSessionEvent(session.getHttpWrapper());
			// Destroy events go to the listeners in reverse order, unlike create events
			for (int i = (listeners.size()-1); i >= 0; i--) {
				HttpSessionListener listener = listeners.get(i);
				try {
					listener.sessionDestroyed(event);
				} catch (Throwable t) {
					if (logger.isLoggable(
							JeusMessage_Session_Default.ExceptionDuringSessionListener_2510_LEVEL)) {
						logger.log(
								JeusMessage_Session_Default.ExceptionDuringSessionListener_2510_LEVEL,
								JeusMessage_Session_Default.ExceptionDuringSessionListener_2510,
								new String[] { getInfo(), session.getId() }, t);
					}
				}
			}
		}
	}
	
	/**
	 * The manager's toString() is the context prefix used in every log message in this class.
	 */
	protected String getInfo() {
		return this.toString();
	}
	
	public void updateSession(WebSession session, boolean synchronousSending) throws Exception {
		doUpdateSession(session, synchronousSending);
	}
	
	protected abstract void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception;

	public void requestSessionDumpBackup(String applicationName, String requestedDumpBackupServer) {
		doRequestSessionDumpBackup(applicationName, requestedDumpBackupServer);
	}

	public void requestSessionFailback(String applicationName, String requestedFailBackServer) {
		doRequestSessionFailback(applicationName, requestedFailBackServer);
	}

	/**
	 * Default hooks do nothing; clustered subclasses override them to act on the request.
	 */
	protected void doRequestSessionDumpBackup(String applicationName, String requestedDumpBackupServer) {
	}
	
	protected void doRequestSessionFailback(String applicationName, String requestedFailBackServer) {
	}
	
	@Override
	public String getName() {
		return managerName;
	}

	public void setName(String name) {
		this.managerName = name;
	}
	
	/*********** Shared Session Support ***********************************************************/
	
	private boolean shared;

	/**
	 * Set false in the constructor; only setSharedSessionManager changes it.
	 */
	protected boolean isSharedSessionManager() {
		return shared;
	}
	
	public void setSharedSessionManager(boolean shared) {
		this.shared = shared;
	}
	
	/**
	 * This and requestLogin always throw; a subclass must override them to support the service.
	 */
	public boolean requestLogout(String userId, String sessionId) {
		throw new RuntimeException(
				"This session manager doest not support Prevent Duplicate Login Service");
	}
	
	public boolean requestLogin(String attributeName, String userId) {
		throw new RuntimeException(
				"This session manager doest not support Prevent Duplicate Login Service");
	}
}
