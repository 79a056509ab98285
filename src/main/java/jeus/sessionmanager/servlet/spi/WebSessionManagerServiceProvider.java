/*
 * Gives the web container two things: a per-context session configuration built from its router,
 * context and listeners, and a factory that creates session managers from such configurations.
 */
package jeus.sessionmanager.servlet.spi;

import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;

import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * Entry point through which the web container obtains a session implementation.
 */
public interface WebSessionManagerServiceProvider {
    ServletContextConfig createServletContextConfig(StickyRouter stickyRouter, ServletContext servletContext,
                                                    List<EventListener> sessionEventListeners);

    WebSessionManagerFactory createSessionManagerFactory();
}
