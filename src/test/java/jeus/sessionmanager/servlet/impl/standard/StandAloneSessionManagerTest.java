/*
 * Builds the stand-alone manager the way the container gets it (provider, servlet-context config
 * with a StickyRouter and two recording listeners, factory, start) and then works on sessions
 * directly, without HTTP. Both Recorder listeners and every Bound attribute value append to one
 * shared events list, so each test can assert the exact order in which callbacks fire. Every test
 * gets a fresh scope name from the static counter, and its manager is destroyed by that scope
 * after the test.
 */
package jeus.sessionmanager.servlet.impl.standard;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * The stand-alone manager as the container gets it: provider, config, factory, start.
 */
public class StandAloneSessionManagerTest {
    /**
     * Static, so each manager in the JVM gets its own scope name: "standalone-test-0", then
     * "standalone-test-1", and so on.
     */
    private static int seq;

    /**
     * Shared by every Recorder and Bound, so one list shows how listener and binding callbacks
     * interleave; tests clear it after setup steps whose events they don't check.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The router for domain1/server1, whose routing suffix the ids of new sessions carry.
     */
    private final StickyRouter router = new StickyRouter("domain1", "server1");
    private WebSessionManagerFactory factory;
    private WebSessionManager manager;
    private String scope;

    /**
     * Each callback is recorded as the listener's name, the event and its details, so calls from A
     * and B can be told apart.
     */
    private class Recorder implements HttpSessionListener, HttpSessionAttributeListener, HttpSessionIdListener {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void sessionCreated(HttpSessionEvent e) {
            events.add(name + " created " + e.getSession().getId());
        }

        public void sessionDestroyed(HttpSessionEvent e) {
            events.add(name + " destroyed " + e.getSession().getId());
        }

        public void attributeAdded(HttpSessionBindingEvent e) {
            events.add(name + " added " + e.getName() + "=" + e.getValue());
        }

        public void attributeRemoved(HttpSessionBindingEvent e) {
            events.add(name + " removed " + e.getName() + "=" + e.getValue());
        }

        public void attributeReplaced(HttpSessionBindingEvent e) {
            events.add(name + " replaced " + e.getName() + "=" + e.getValue());
        }

        public void sessionIdChanged(HttpSessionEvent e, String oldId) {
            events.add(name + " id " + oldId + "->" + e.getSession().getId());
        }
    }

    /**
     * An attribute value that records being bound and unbound; toString returns the value so
     * attribute events print as k=one.
     */
    private class Bound implements HttpSessionBindingListener {
        final String value;

        Bound(String value) {
            this.value = value;
        }

        public void valueBound(HttpSessionBindingEvent e) {
            events.add("bound " + value);
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            events.add("unbound " + value);
        }

        public String toString() {
            return value;
        }
    }

    @Before
    public void setUp() {
        JeusDistributedWebSessionManagerProvider provider = new JeusDistributedWebSessionManagerProvider();
        List<EventListener> listeners = Arrays.asList(new Recorder("A"), new Recorder("B"));
        factory = provider.createSessionManagerFactory();
        scope = "standalone-test-" + (seq++);
        // Listener A is registered before B; creation and attribute events then fire A first,
        // while destruction fires B first.
        manager = factory.createWebSessionManager(scope,
                provider.createServletContextConfig(router, null, listeners), SessionManagerType.STAND_ALONE);
        manager.start();
    }

    @After
    public void tearDown() {
        factory.destroySessionManager(scope);
    }

    /** A session the request has left, optionally made idle for the given seconds. */
    private WebSession idleSession(int idleSec) {
        WebSession session = manager.createSession();
        // createSession leaves the session in use by its creator; endAccess releases it, and the
        // backdated last access (5 seconds ago for idleSec 5) makes it look idle to scavenge and
        // timeout checks.
        session.endAccess();
        ((JeusWebSession) session).setLastAccessedTime(System.currentTimeMillis() - idleSec * 1000L);
        return session;
    }

    @Test
    public void createReadAndAccess() {
        WebSession s = manager.createSession();
        assertEquals(Arrays.asList("A created " + s.getId(), "B created " + s.getId()), events);
        // The id is the internal id plus the routing suffix, the second element of getRoutingInfo.
        assertEquals(s.getInternalId() + router.getRoutingInfo()[1], s.getId());
        assertEquals("server1", router.getStickyServerName(s.getId()));
        assertTrue(s.isNew());

        // Looking up with true counts as another access, so the count is 2 (creation plus lookup);
        // two endAccess calls bring it to 0, and the session is then no longer new.
        assertSame(s, manager.getSession(s.getId(), true));
        assertEquals(2, s.getConcurrentAccessCount());
        s.endAccess();
        s.endAccess();
        assertEquals(0, s.getConcurrentAccessCount());
        assertFalse(s.isNew());

        // an id routed to another server still finds the local session; the cookie is routed back here
        String foreign = router.augment(s.getId(), "." + router.encodeSticky("domain1/server2"));
        assertEquals("server2", router.getStickyServerName(foreign));
        assertSame(s, manager.getSession(foreign));
        assertEquals(s.getId(), manager.rerouteCookie(foreign));
        assertNull(manager.rerouteCookie(s.getId()));
        // A local suffix with an unknown internal id finds nothing.
        assertNull(manager.getSession("unknown." + router.encodeSticky("domain1/server1")));
    }

    @Test
    public void attributesFireBindingAndAttributeListeners() {
        WebSession s = manager.createSession();
        events.clear();
        Bound one = new Bound("one");
        Bound two = new Bound("two");
        // Replacing k unbinds the old value before binding the new one, and the replaced event
        // reports the old value; setting null acts as a removal and reports "two".
        s.setAttribute("k", one);
        s.setAttribute("k", two);
        assertSame(two, s.getAttribute("k"));
        s.setAttribute("k", null);
        assertNull(s.getAttribute("k"));
        assertEquals(Arrays.asList("bound one", "A added k=one", "B added k=one",
                "unbound one", "bound two", "A replaced k=one", "B replaced k=one",
                "unbound two", "A removed k=two", "B removed k=two"), events);

        s.setAttribute("plain", "v");
        s.removeAttribute("plain");
        assertNull(s.getAttribute("plain"));
        // Removing under a null name is ignored, while setting or getting with a null name throws
        // IllegalArgumentException.
        s.removeAttribute(null);
        try {
            s.setAttribute(null, "v");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            s.getAttribute(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void changeSessionId() {
        WebSession s = manager.createSession();
        String oldId = s.getId();
        events.clear();
        // The same session object keeps a count of 1, but only its new id finds it; both listeners
        // get the old and new ids.
        String newId = manager.changeSessionId(s);
        assertNotEquals(oldId, newId);
        assertEquals(s.getId(), newId);
        assertEquals(Arrays.asList("A id " + oldId + "->" + newId, "B id " + oldId + "->" + newId), events);
        assertNull(manager.getSession(oldId));
        assertSame(s, manager.getSession(newId));
        assertEquals(1, manager.getAllSessionCount());
    }

    @Test
    public void invalidate() {
        WebSession s = manager.createSession();
        s.setAttribute("k", new Bound("one"));
        String id = s.getId();
        events.clear();
        s.invalidate();
        // Destroyed fires in reverse registration order, B before A, and only then are attributes
        // unbound and removed; a second invalidate throws IllegalStateException.
        assertEquals(Arrays.asList("B destroyed " + id, "A destroyed " + id,
                "unbound one", "A removed k=one", "B removed k=one"), events);
        assertNull(manager.getSession(id));
        assertEquals(0, manager.getAllSessionCount());
        try {
            s.invalidate();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void scavengeOncePerTimeStamp() {
        // Both sessions are idle for 5 seconds, but only the one with a 1-second maximum is past
        // its limit.
        WebSession live = idleSession(5);
        WebSession expired = idleSession(5);
        expired.setMaxInactiveInterval(1);
        // The argument is a time stamp: a second pass with the same stamp 100 removes nothing, so
        // late survives until the pass with 101.
        manager.scavenge(100L);
        assertTrue(expired.isExpired());
        assertFalse(live.isExpired());
        assertEquals(1, manager.getAllSessionCount());

        WebSession late = idleSession(5);
        late.setMaxInactiveInterval(1);
        manager.scavenge(100L);
        assertEquals(2, manager.getAllSessionCount());
        manager.scavenge(101L);
        assertTrue(late.isExpired());
        assertEquals(1, manager.getAllSessionCount());
    }

    @Test
    public void removeTimeExceededSessions() {
        idleSession(180);
        idleSession(180);
        WebSession recent = idleSession(0);
        // The two sessions idle for 180 seconds are removed and counted, the recent one stays, and
        // a repeat with the same argument removes none.
        assertEquals(2, manager.removeTimeExceededSession(2));
        assertEquals(0, manager.removeTimeExceededSession(2));
        assertEquals(Arrays.asList(recent.getInternalId()), manager.getLocalSessionKeys());
    }

    @Test
    public void reloadPersistKeepsSerializableAttributes() {
        WebSession s = manager.createSession();
        ArrayList<String> list = new ArrayList<>(Arrays.asList("x", "y"));
        s.setAttribute("list", list);
        s.setAttribute("object", new Object());
        // Preparing with true drops non-serializable attributes at once; performing then restores
        // serializable ones as equal copies rather than the same object, and the session is still
        // found by its id. Preparing with false leaves no sessions.
        manager.prepareReloadPersist(true);
        assertNull(s.getAttribute("object"));
        manager.performReloadPersist();
        Object restored = s.getAttribute("list");
        assertEquals(list, restored);
        assertNotSame(list, restored);
        assertSame(s, manager.getSession(s.getId()));

        manager.prepareReloadPersist(false);
        assertEquals(0, manager.getAllSessionCount());
    }

    @Test
    public void monitoring() {
        // Idle 30 seconds against a 10-second maximum, old counts among all and active sessions
        // but not valid ones, so the valid count is 2 and getMonitorableSessions(0, true) leaves
        // it out.
        WebSession old = idleSession(30);
        old.setMaxInactiveInterval(10);
        WebSession a = idleSession(20);
        WebSession b = idleSession(10);
        assertEquals(3, manager.getAllSessionCount());
        assertEquals(3, manager.getActiveSessionCount());
        assertEquals(0, manager.getPassivatedSessionCount());
        assertEquals(2, manager.getValidSessionCount());
        assertEquals(3, manager.getLocalSessionKeys().size());
        assertTrue(manager.getLocalSessionKeys().containsAll(
                Arrays.asList(old.getInternalId(), a.getInternalId(), b.getInternalId())));

        List<HttpSession> all = manager.getMonitorableSessions(0, false);
        List<String> ids = new ArrayList<>();
        for (HttpSession m : all) {
            ids.add(m.getId());
        }
        assertEquals(Arrays.asList(old.getId(), a.getId(), b.getId()), ids);
        assertEquals(2, manager.getMonitorableSessions(0, true).size());
        assertEquals(1, manager.getMonitorableSessions(1, false).size());

        // The snapshot has the live session's id and last access time; an unknown id gives null.
        HttpSession snapshot = manager.getMonitorableSession(a.getId());
        assertEquals(a.getId(), snapshot.getId());
        assertEquals(a.getLastAccessedTime(), snapshot.getLastAccessedTime());
        assertNull(manager.getMonitorableSession("missing"));
    }
}
