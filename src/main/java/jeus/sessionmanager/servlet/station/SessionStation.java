package jeus.sessionmanager.servlet.station;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * A store of sessions keyed by internal id.
 */
public interface SessionStation<T> {
    T getSession(String internalId);

    /**
     * The meaning of the flag belongs to the station (activation for local, removal for backup).
     */
    T getSession(String internalId, boolean flag);

    T putSession(String internalId, T session);

    T removeSession(String internalId);

    void clear();

    void prepareReloadPersist();

    void performReloadPersist();

    int getTotalSessionCount();

    int getActiveSessionCount();

    int getPassivatedSessionCount();

    /**
     * Returns the sessions that fail validation with the given interval in seconds (null: each
     * session's own max inactive interval). Nothing is removed.
     */
    List<T> scavenge(Integer intervalSec);

    List<HttpSession> getMonitorableSessions(int count, boolean valid);

    long getValidSessionCount();

    List<String> getSessionKeys();

    boolean containsKey(String internalId);

    boolean containsValue(T session);

    Collection<T> values();

    Set<Map.Entry<String, T>> entrySet();
}
