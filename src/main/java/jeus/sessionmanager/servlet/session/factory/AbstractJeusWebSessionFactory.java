/*
 * createSession forwards the context config unchanged to allocateSession and adds no setup of its
 * own, returning whatever session object the subclass allocates.
 */
package jeus.sessionmanager.servlet.session.factory;

import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * A session factory whose subclasses only choose the session class.
 */
public abstract class AbstractJeusWebSessionFactory implements SessionFactory {

    @Override
    public WebSession createSession(ServletContextConfig servletContextConfig) {
        return allocateSession(servletContextConfig);
    }

    public abstract WebSession allocateSession(ServletContextConfig servletContextConfig);
}
