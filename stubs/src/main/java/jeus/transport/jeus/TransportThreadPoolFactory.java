// Stand-in for the application-server platform: supplies the pool that runs a transport's request handlers.
package jeus.transport.jeus;

import jeus.util.pool.ManagedThreadPool;

public interface TransportThreadPoolFactory {
    ManagedThreadPool createThreadPool(JEUSTransportConfig config);
}
