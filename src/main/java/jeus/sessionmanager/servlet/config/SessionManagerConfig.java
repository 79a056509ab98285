package jeus.sessionmanager.servlet.config;

/**
 * Settings every session manager has.
 */
public interface SessionManagerConfig {
    /**
     * The default max inactive interval of new sessions, in seconds.
     */
    int getSessionTimeout();

    void setSessionTimeout(int secondsInterval);
}
