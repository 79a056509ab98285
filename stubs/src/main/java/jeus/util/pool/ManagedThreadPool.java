// Stand-in for the application-server platform: a named pool of worker threads.
package jeus.util.pool;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class ManagedThreadPool implements Executor {
    private final ExecutorService service;

    ManagedThreadPool(ExecutorService service) {
        this.service = service;
    }

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
