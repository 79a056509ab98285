package jeus.sessionmanager.servlet.impl.standard.session;

import jeus.sessionmanager.servlet.session.factory.AbstractJeusWebSessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Allocates local sessions for contexts that use the stand-alone session manager.
 */
public class StandardWebSessionFactory extends AbstractJeusWebSessionFactory {

    public WebSession allocateSession(ServletContextConfig config) {
        return new StandardWebSession(config);
    }
}
