/*
 * Keeps this server's sessions in a concurrent map and mirrors each put and remove into an
 * insertion-ordered id set and a separate counter, so the count is read without walking the map.
 * Lookups, validation sweeps and monitoring snapshots iterate the map itself, not the ordered set.
 * Reload persistence is passed on to every stored session in turn. No session is passivated here,
 * so the active count equals the total.
 */
package jeus.sessionmanager.servlet.impl.standard.station;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.station.SessionStation;
import jeus.util.logging.JeusLogger;

/**
 * Sessions of this server kept in memory, keyed by internal id. orderedSessionSet holds the ids in
 * insertion order; put adds to it, remove and clear take out of it.
 */
public class LocalSessionStation implements SessionStation<WebSession> {
    protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    /**
     * ConcurrentHashMap rejects null keys and values, so putSession with a null id or session
     * throws NullPointerException; the readers check for a null id first and return null or false
     * instead.
     */
    protected final Map<String, WebSession> sessions = new ConcurrentHashMap<>();
    protected final Set<String> orderedSessionSet = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Counts distinct ids rather than calls: putting id a twice leaves it at 1, and removing an id
     * that is absent leaves it unchanged.
     */
    protected final AtomicInteger sessionCount = new AtomicInteger();

    public LocalSessionStation() {
    }

    public WebSession getSession(String internalId) {
        return (internalId == null) ? null : sessions.get(internalId);
    }

    /**
     * The flag has no meaning for a local station.
     */
    public WebSession getSession(String internalId, boolean flag) {
        return (internalId == null) ? null : sessions.get(internalId);
    }

    public WebSession putSession(String internalId, WebSession session) {
        WebSession previous = sessions.put(internalId, session);
        orderedSessionSet.add(internalId);
        // A replaced session is handed back to the caller; it is not destroyed here.
        if (previous == null) {
            sessionCount.incrementAndGet();
        }
        return previous;
    }

    public WebSession removeSession(String internalId) {
        if (internalId == null) {
            return null;
        }
        WebSession removed = sessions.remove(internalId);
        orderedSessionSet.remove(internalId);
        if (removed != null) {
            sessionCount.decrementAndGet();
        }
        return removed;
    }

    /**
     * Drops every session without invalidating it.
     */
    public void clear() {
        sessions.clear();
        orderedSessionSet.clear();
        // Set to zero directly instead of counted down, since the map was emptied in one step.
        sessionCount.set(0);
    }

    public void prepareReloadPersist() {
        for (WebSession session : sessions.values()) {
            session.prepareReloadPersist();
        }
    }

    public void performReloadPersist() {
        for (WebSession session : sessions.values()) {
            session.performReloadPersist();
        }
    }

    public int getTotalSessionCount() {
        return sessionCount.get();
    }

    public int getActiveSessionCount() {
        return sessionCount.get();
    }

    public int getPassivatedSessionCount() {
        return 0;
    }

    public List<WebSession> scavenge(Integer intervalSec) {
        List<WebSession> invalidSessions = new ArrayList<>();
        // Example: with intervalSec 60, a session whose own interval is 1800 is still judged
        // against 60 seconds.
        for (WebSession session : sessions.values()) {
            // A null interval makes each session use its own max inactive interval.
            int interval = (intervalSec == null ? session.getMaxInactiveInterval() : intervalSec);
            if (!validate(session, interval)) {
                invalidSessions.add(session);
            }
        }
        return invalidSessions;
    }

    /**
     * Hook for subclasses to change how a session is judged; here it defers to the session's own
     * check.
     */
    protected boolean validate(WebSession session, int intervalSec) {
        return session.validate(intervalSec);
    }

    /**
     * Returns snapshots of at most count sessions (all when count <= 0), only valid ones when valid
     * is true. The list is the caller's to change.
     */
    public List<HttpSession> getMonitorableSessions(int count, boolean valid) {
        List<HttpSession> monitorableSessions = new ArrayList<>();
        for (WebSession session : sessions.values()) {
            // Checked before adding, so with count 2 and five valid sessions the loop stops on the
            // third pass with two snapshots; the order is the map's, not insertion order.
            if (count > 0 && monitorableSessions.size() >= count) {
                break;
            }
            if (!valid || session.validate()) {
                monitorableSessions.add(session.getMonitorableSession());
            }
        }
        return monitorableSessions;
    }

    /**
     * Walks every session, so the result can be lower than getActiveSessionCount, which also
     * counts sessions that fail validation.
     */
    public long getValidSessionCount() {
        long count = 0;
        for (WebSession session : sessions.values()) {
            if (session.validate()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A copy of the ids taken now; unlike values and entrySet, it does not follow later changes to
     * the map.
     */
    public List<String> getSessionKeys() {
        return new ArrayList<>(sessions.keySet());
    }

    public boolean containsKey(String internalId) {
        return internalId != null && sessions.containsKey(internalId);
    }

    public boolean containsValue(WebSession session) {
        return session != null && sessions.containsValue(session);
    }

    public Collection<WebSession> values() {
        return sessions.values();
    }

    public Set<Map.Entry<String, WebSession>> entrySet() {
        return sessions.entrySet();
    }
}
