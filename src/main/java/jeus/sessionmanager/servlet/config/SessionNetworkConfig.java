package jeus.sessionmanager.servlet.config;

/**
 * The address the session transport binds to.
 */
interface SessionNetworkConfig {
    String getLocalAddress();

    int getListenPort();
}
