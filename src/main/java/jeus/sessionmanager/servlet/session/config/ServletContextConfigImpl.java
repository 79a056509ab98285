/*
 * Holds what the sessions of one web context need and sorts the supplied listeners into per-type
 * lists once, in the constructor. The router and context are fixed at construction; the session
 * manager is attached later through setWebSessionManager. The getters hand out the internal lists,
 * not copies, so a caller that changes one changes this config.
 */
package jeus.sessionmanager.servlet.session.config;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.JeusSessionManagerListener;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * The session settings of one web context. The given listeners are sorted by type once, keeping
 * their order; one object may land in several lists. The first JeusSessionManagerListener is kept.
 */
public class ServletContextConfigImpl implements ServletContextConfig {
    private final StickyRouter stickyRouter;
    private final ServletContext servletContext;
    private final List<HttpSessionListener> sessionListeners = new ArrayList<>();
    private final List<HttpSessionAttributeListener> attributeListeners = new ArrayList<>();
    private final List<HttpSessionIdListener> idListeners = new ArrayList<>();
    private JeusSessionManagerListener jeusSessionManagerListener;
    /**
     * Volatile because it is set after construction, so a thread that reads it later sees the
     * latest manager without locking.
     */
    private volatile WebSessionManager webSessionManager;

    public ServletContextConfigImpl(StickyRouter stickyRouter, ServletContext servletContext,
                                    List<EventListener> sessionEventListeners) {
        this.stickyRouter = stickyRouter;
        this.servletContext = servletContext;
        // A null list leaves all three lists empty and the Jeus listener null.
        if (sessionEventListeners != null) {
            for (EventListener listener : sessionEventListeners) {
                // Separate ifs rather than else-if: an object implementing both
                // HttpSessionListener and HttpSessionIdListener is added to both lists, in the
                // order given.
                if (listener instanceof HttpSessionListener) {
                    sessionListeners.add((HttpSessionListener) listener);
                }
                if (listener instanceof HttpSessionAttributeListener) {
                    attributeListeners.add((HttpSessionAttributeListener) listener);
                }
                if (listener instanceof HttpSessionIdListener) {
                    idListeners.add((HttpSessionIdListener) listener);
                }
                // The null test is what keeps the first match; a later JeusSessionManagerListener
                // is skipped here but still lands in any servlet listener list whose interface it
                // implements.
                if (listener instanceof JeusSessionManagerListener && jeusSessionManagerListener == null) {
                    jeusSessionManagerListener = (JeusSessionManagerListener) listener;
                }
            }
        }
    }

    @Override
    public void setWebSessionManager(WebSessionManager webSessionManager) {
        this.webSessionManager = webSessionManager;
    }

    @Override
    public WebSessionManager getWebSessionManager() {
        return webSessionManager;
    }

    @Override
    public StickyRouter getStickyRouter() {
        return stickyRouter;
    }

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public List<HttpSessionListener> getHttpSessionListeners() {
        return sessionListeners;
    }

    @Override
    public List<HttpSessionAttributeListener> getHttpSessionAttributeListeners() {
        return attributeListeners;
    }

    @Override
    public List<HttpSessionIdListener> getHttpSessionIdListenerListeners() {
        return idListeners;
    }

    /**
     * Null when no JeusSessionManagerListener was supplied; this getter is not on
     * ServletContextConfig, so a caller needs this class to reach it.
     */
    public JeusSessionManagerListener getJeusSessionManagerListener() {
        return jeusSessionManagerListener;
    }
}
