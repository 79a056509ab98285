package jeus.sessionmanager.servlet.spi.session;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * An HTTP session as the session manager and the web container handle it.
 */
public interface WebSession extends HttpSession {
    HttpSession getHttpWrapper();

    HttpSession getMonitorableSession();

    String getInternalId();

    String getExternalId();

    void changeSessionId(String newSessionId);

    /**
     * Starts a request on this session; every call must be paired with one endAccess().
     */
    void access();

    void endAccess();

    boolean validate();

    boolean validate(int intervalSec);

    boolean isExpired();

    int getConcurrentAccessCount();

    boolean isNeedUpdate();

    void setNeedUpdate(boolean needUpdate);

    void destroy();

    void prepareReloadPersist();

    void performReloadPersist();

    ServletContextConfig getServletContextConfig();

    void setServletContextConfig(ServletContextConfig servletContextConfig);
}
