/*
 * Session managers are made one per scope name from a context config and a type, then destroyed by
 * that same scope name or all at once.
 */
package jeus.sessionmanager.servlet.spi.factory;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Creates one session manager per scope and destroys it again.
 */
public interface WebSessionManagerFactory {
    enum SessionManagerType {
        STAND_ALONE,
        DISTRIBUTED
    }

    WebSessionManager createWebSessionManager(String scope, ServletContextConfig sessionConfig,
                                              SessionManagerType sessionManagerType);

    boolean destroySessionManager(String scope);

    void destroyAllSessionManager();
}
