package jeus.sessionmanager.servlet.spi.session.config;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * What a session needs from its web context: the router, the context, the listeners and the manager.
 */
public interface ServletContextConfig {
    void setWebSessionManager(WebSessionManager manager);

    WebSessionManager getWebSessionManager();

    StickyRouter getStickyRouter();

    ServletContext getServletContext();

    List<HttpSessionListener> getHttpSessionListeners();

    List<HttpSessionAttributeListener> getHttpSessionAttributeListeners();

    List<HttpSessionIdListener> getHttpSessionIdListenerListeners();
}
