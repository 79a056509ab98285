package jeus.sessionmanager.servlet.spi;

import java.util.List;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.servlet.spi.session.WebSession;

/**
 * The session manager of one web context (or of one sharing scope), as the web container sees it.
 */
public interface WebSessionManager extends LifeCycle {
    String getName();

    WebSession getSession(String externalSessionId);

    WebSession getSession(String externalSessionId, boolean access);

    WebSession createSession();

    WebSession createSession(String sessionId);

    String changeSessionId(WebSession session);

    /**
     * Returns the id the session cookie must carry from now on, or null when it stays as it is.
     */
    String rerouteCookie(String requestedSessionId);

    void updateSession(WebSession session, boolean synchronousSending) throws Exception;

    void destroy(WebSession session);

    boolean isSessionExist(String externalSessionId);

    boolean invalidateSession(String externalSessionId);

    void scavenge(long timeStamp);

    int removeTimeExceededSession(int timeMin);

    void prepareReloadPersist(boolean enabled);

    void performReloadPersist();

    int getMaxInactiveInterval();

    void setMaxInactiveInterval(int secondsInterval);

    int getAllSessionCount();

    int getActiveSessionCount();

    int getPassivatedSessionCount();

    long getValidSessionCount();

    List<String> getLocalSessionKeys();

    List<HttpSession> getMonitorableSessions(int count, boolean valid);

    HttpSession getMonitorableSession(String id);

    void clearAllBackupSessions();

    void removePrimarySession(String internalId);
}
