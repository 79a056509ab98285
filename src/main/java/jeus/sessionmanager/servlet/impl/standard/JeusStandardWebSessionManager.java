package jeus.sessionmanager.servlet.impl.standard;

import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.impl.standard.station.LocalSessionStation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Session manager of a single server: sessions live only in its local station, nothing is backed up.
 * On stop every session is invalidated (destroy listeners run) before the station is cleared.
 */
public class JeusStandardWebSessionManager extends JeusWebSessionManager {

    public JeusStandardWebSessionManager(String managerName, SessionFactory sessionFactory,
                                         ServletContextConfig sessionConfig, SessionManagerConfig managerConfig) {
        super(managerName, sessionFactory, sessionConfig, managerConfig);
        localStation = new LocalSessionStation();
    }

    @Override
    protected WebSession doGetSession(String externalSessionId) {
        // A session of this server is found whatever route the id carries; rerouteCookie fixes the cookie.
        return localStation.getSession(sessionConfig.getStickyRouter().strip(externalSessionId));
    }

    @Override
    protected WebSession doCreateSession(ServletContextConfig servletContextConfig, String internalSessionId) {
        JeusWebSession session = (JeusWebSession) sessionFactory.createSession(servletContextConfig);
        long creationTime = System.currentTimeMillis();

        session.setSessionId(internalSessionId);
        session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
        session.setNewStatus(true);

        addSession(internalSessionId, session);
        return session;
    }

    @Override
    protected void doDestroySession(WebSession session) {
        removeSession(session.getInternalId());
    }

    /**
     * Nothing to send: the session lives only here.
     */
    @Override
    protected void doUpdateSession(WebSession session, boolean synchronousSending) {
    }

    @Override
    public void clearAllBackupSessions() {
    }

    @Override
    public void removePrimarySession(String internalId) {
        removeSession(internalId);
    }

    @Override
    public String toString() {
        return "JeusStandardWebSessionManager[" + managerName + "]";
    }
}
