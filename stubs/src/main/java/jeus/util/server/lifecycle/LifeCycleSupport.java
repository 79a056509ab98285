// Stand-in for the application-server platform: a start/stop state guard around doStart and doStop.
package jeus.util.server.lifecycle;

public abstract class LifeCycleSupport {
    private boolean started;

    public synchronized void start() throws Throwable {
        if (started) {
            return;
        }
        doStart(null);
        started = true;
    }

    public synchronized void stop() throws Throwable {
        if (!started) {
            return;
        }
        started = false;
        doStop(null);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    protected abstract void doStart(Object[] param) throws Throwable;

    protected abstract void doStop(Object[] param) throws Throwable;
}
