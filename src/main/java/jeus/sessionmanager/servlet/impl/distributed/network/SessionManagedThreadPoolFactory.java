/*
 * Supplies the transport's worker pool: a positive reserved count gives a reserved pool named
 * "D-Session" with that many threads, and zero or a negative count falls back to the shared system
 * pool. The transport config passed in is not read.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.TransportThreadPoolFactory;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public class SessionManagedThreadPoolFactory implements TransportThreadPoolFactory {
    private int reservedThreadPoolNum = 0;

    public SessionManagedThreadPoolFactory(int reservedThreadNum) {
        reservedThreadPoolNum = reservedThreadNum;
    }

    @Override
    public ManagedThreadPool createThreadPool(JEUSTransportConfig config) {
        if (reservedThreadPoolNum > 0) {
            return ManagedThreadPoolFactory.getReservedThreadPool("D-Session", reservedThreadPoolNum);
        } else {
            return ManagedThreadPoolFactory.getSystemThreadPool();
        }
    }
}
