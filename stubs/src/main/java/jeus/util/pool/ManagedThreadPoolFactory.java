// Stand-in for the application-server platform: the factory of shared and reserved thread pools.
package jeus.util.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedThreadPoolFactory {
    private static final Map<String, ManagedThreadPool> reserved = new ConcurrentHashMap<>();
    private static final ManagedThreadPool system =
            new ManagedThreadPool(Executors.newCachedThreadPool(daemonThreads("system")));

    /** A fixed pool of n threads, one per name. */
    public static ManagedThreadPool getReservedThreadPool(String name, int n) {
        return reserved.computeIfAbsent(name,
                k -> new ManagedThreadPool(Executors.newFixedThreadPool(n, daemonThreads(k))));
    }

    /** The shared pool; it grows as needed and idle threads end after a minute. */
    public static ManagedThreadPool getSystemThreadPool() {
        return system;
    }

    static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
