// Stand-in for the application-server platform: the shared executor for delayed tasks.
package jeus.util.pool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {
    private static final ScheduledExecutor instance = new ScheduledExecutor();
    private final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1, ManagedThreadPoolFactory.daemonThreads("scheduled"));

    public static ScheduledExecutor getInstance() {
        return instance;
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(task, delay, unit);
    }
}
