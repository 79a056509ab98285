package jeus.sessionmanager.servlet.session.factory;

import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Makes the empty session objects a manager fills in (id, times, new flag).
 */
public interface SessionFactory {
    WebSession createSession(ServletContextConfig servletContextConfig);
}
