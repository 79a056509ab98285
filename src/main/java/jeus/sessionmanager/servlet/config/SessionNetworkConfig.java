package jeus.sessionmanager.servlet.config;

/**
 * Package-private. The address the session transport binds to.
 */
interface SessionNetworkConfig {
    String getLocalAddress();

    int getListenPort();
}
