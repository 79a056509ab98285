package jeus.sessionmanager.servlet.impl.standard.config;

import jeus.sessionmanager.servlet.config.SessionManagerConfig;

/**
 * Settings of a stand-alone session manager. The session timeout starts at 30 minutes until the
 * container sets the context's own.
 */
public class StandardSessionManagerConfigImpl implements SessionManagerConfig {
    public static final int DEFAULT_SESSION_TIMEOUT = 30 * 60;

    private volatile int sessionTimeout = DEFAULT_SESSION_TIMEOUT;

    @Override
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    @Override
    public void setSessionTimeout(int secondsInterval) {
        this.sessionTimeout = secondsInterval;
    }
}
