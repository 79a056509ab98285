package jeus.sessionmanager.servlet.config;

/**
 * Package-private. Outside this package it is reachable only through
 * DistributedSessionManagerConfig, which extends it.
 */
interface LoginManagerConfig {
    String getPrimaryServerName();

    String getSecondaryServerName();
}
