/*
 * Supplies the servlet session layer with two things: a new ServletContextConfigImpl built from
 * the given router, context and listeners on each call, and one
 * JeusDistributedSessionManagerFactory shared by all callers.
 */
package jeus.sessionmanager.servlet.provider;

import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;

import jeus.sessionmanager.servlet.impl.JeusDistributedSessionManagerFactory;
import jeus.sessionmanager.servlet.session.config.ServletContextConfigImpl;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

public class JeusDistributedWebSessionManagerProvider implements WebSessionManagerServiceProvider {
	/**
	 * Created once when the class loads, so every provider instance and every call to
	 * createSessionManagerFactory hands back this same factory object.
	 */
	private static JeusDistributedSessionManagerFactory managerFactorySingleton = new JeusDistributedSessionManagerFactory();
	
	@Override
	public ServletContextConfig createServletContextConfig(StickyRouter stickyRouter, ServletContext servletContext, List<EventListener> sessionEventListeners) {
		return new ServletContextConfigImpl(stickyRouter, servletContext, sessionEventListeners);
	}

	@Override
	public WebSessionManagerFactory createSessionManagerFactory() {
		return managerFactorySingleton;
	}
}
