/*
 * Copies a live session's id, interval, context and times into plain fields under this object's
 * lock, so monitoring code can read them without touching the session. Every attribute read
 * answers empty and every mutator throws UnsupportedOperationException. The passivated flag is set
 * by the caller after a refresh and cleared by the next refresh.
 */
package jeus.sessionmanager.servlet.session;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A read-only snapshot of a session for monitoring: id, times, interval and flags, no attributes.
 * update refreshes it from the session and clears the passivated flag; an expired session keeps the
 * times of the last refresh.
 */
public class MonitorableSession implements HttpSession {
    private String id;
    private long creationTime;
    private long lastAccessedTime;
    private int maxInactiveInterval;
    private boolean isNew;
    private boolean passivated;
    private ServletContext servletContext;

    /**
     * If the session is already expired here, the creation and access times stay 0 and isNew stays
     * false.
     */
    public MonitorableSession(JeusWebSession session) {
        update(session);
    }

    /**
     * Synchronized with the getters, so a reader never sees the id of one refresh next to the
     * times of another.
     */
    public synchronized void update(JeusWebSession session) {
        id = session.getId();
        maxInactiveInterval = session.getMaxInactiveInterval();
        servletContext = session.getServletContext();
        passivated = false;
        // Only the time and isNew reads are guarded, matching the HttpSession contract in which
        // those getters throw IllegalStateException on an invalidated session.
        if (!session.isExpired()) {
            try {
                creationTime = session.getCreationTime();
                lastAccessedTime = session.getLastAccessedTime();
                isNew = session.isNew();
            } catch (IllegalStateException e) {
                // expired meanwhile: keep the previous times
            }
        }
    }

    public synchronized void setPassivated() {
        passivated = true;
    }

    public synchronized boolean isPassivated() {
        return passivated;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized long getCreationTime() {
        return creationTime;
    }

    public synchronized long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public synchronized int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public synchronized boolean isNew() {
        return isNew;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * No attributes are copied, so every attribute lookup answers null or empty whatever the live
     * session holds.
     */
    public Object getAttribute(String name) {
        return null;
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.emptyEnumeration();
    }

    public String[] getValueNames() {
        return new String[0];
    }

    public Object getValue(String name) {
        return null;
    }

    /**
     * HttpSessionContext is deprecated in the servlet API; null is returned and the warning
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    public HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * Each mutator refuses, so monitoring code cannot change or end a session through the
     * snapshot.
     */
    public void setMaxInactiveInterval(int interval) {
        throw new UnsupportedOperationException("A monitoring snapshot is read-only.");
    }

    public void setAttribute(String name, Object value) {
        throw new UnsupportedOperationException("A monitoring snapshot is read-only.");
    }

    public void putValue(String name, Object value) {
        throw new UnsupportedOperationException("A monitoring snapshot is read-only.");
    }

    public void removeAttribute(String name) {
        throw new UnsupportedOperationException("A monitoring snapshot is read-only.");
    }

    public void removeValue(String name) {
        throw new UnsupportedOperationException("A monitoring snapshot is read-only.");
    }

    public void invalidate() {
        throw new UnsupportedOperationException("A monitoring snapshot is read-only.");
    }
}
