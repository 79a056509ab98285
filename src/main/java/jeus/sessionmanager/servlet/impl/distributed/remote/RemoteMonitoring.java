/*
 * Declares read-only queries for remote connection status and connection count.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.util.Map;

interface RemoteMonitoring {
    Map getConnectionStatus();
    long getConnectionCount();
}
