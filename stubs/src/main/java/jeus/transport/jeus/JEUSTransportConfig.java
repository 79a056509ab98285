// Stand-in for the application-server platform: settings of a TCP transport server or client link.
package jeus.transport.jeus;

import java.util.concurrent.Executor;

import jeus.util.pool.ManagedThreadPoolFactory;

/** Only host, port, connect timeout and the pool factory take effect; the other settings are accepted and unused. */
public class JEUSTransportConfig {
    private String host;
    private int port;
    private int connectTimeout;
    private TransportThreadPoolFactory poolFactory;

    public void setName(String name) {
    }

    public void setNonBlockingWriteRestart(int bytes) {
    }

    public void setNonBlockingWriteRepeat(int bytes) {
    }

    public void setVirtualID(String id) {
    }

    public void setConnectTryCount(int count) {
    }

    public void setSelectorGroupName(String name) {
    }

    public void setManagedThreadPoolFactory(TransportThreadPoolFactory factory) {
        poolFactory = factory;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** Milliseconds; 0 waits without limit. */
    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    /** The pool for request handlers: the configured factory's, else the shared system pool. */
    Executor requestPool() {
        return poolFactory != null ? poolFactory.createThreadPool(this) : ManagedThreadPoolFactory.getSystemThreadPool();
    }
}
