package jeus.sessionmanager.servlet.config;

/**
 * The servers that hold the primary and the secondary login manager.
 */
interface LoginManagerConfig {
    String getPrimaryServerName();

    String getSecondaryServerName();
}
