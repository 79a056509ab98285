/*
 * Allocates a new JeusDistributableWebSession bound to the given servlet context config on each
 * call.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import jeus.sessionmanager.servlet.session.factory.AbstractJeusWebSessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

public class JeusDistributableWebSessionFactory extends AbstractJeusWebSessionFactory {

	public WebSession allocateSession(ServletContextConfig config) {
		return new JeusDistributableWebSession(config);
	}
}
