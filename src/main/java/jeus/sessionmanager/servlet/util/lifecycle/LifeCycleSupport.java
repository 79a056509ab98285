/*
 * Runs a start/stop state machine around the subclass hooks doStart and doStop. State is checked
 * and changed under stateLock, but the hooks run outside it. So a second start, or a stop, made
 * during STARTING returns at once without waiting. state is volatile, so isStarted, isStopping and
 * isRunning read it without the lock. Hook failures are logged and rethrown unchecked.
 */
package jeus.sessionmanager.servlet.util.lifecycle;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.spi.LifeCycle;
import jeus.util.logging.JeusLogger;

/**
 * STOPPED -> STARTING -> STARTED -> STOPPING -> STOPPED. A start while not stopped and a stop while not
 * started are ignored. A failed doStart goes back to STOPPED and is rethrown; a stop always ends in STOPPED.
 */
public abstract class LifeCycleSupport implements LifeCycle {
    private static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    private enum State { STOPPED, STARTING, STARTED, STOPPING }

    private final Object stateLock = new Object();
    private volatile State state = State.STOPPED;

    public void start() {
        start(null);
    }

    public void start(Object[] param) {
        synchronized (stateLock) {
            if (state != State.STOPPED) {
                // Returns without logging or waiting when the component is already starting,
                // started or stopping.
                return;
            }
            state = State.STARTING;
        }
        try {
            doStart(param);
            state = State.STARTED;
        } catch (Throwable t) {
            state = State.STOPPED;
            if (logger.isLoggable(JeusMessage_Session_Default.SessionManagerStartFailed_7210_LEVEL)) {
                logger.log(JeusMessage_Session_Default.SessionManagerStartFailed_7210_LEVEL,
                        JeusMessage_Session_Default.SessionManagerStartFailed_7210, toString(), t);
            }
            // rethrow throws an Error itself and returns any other Throwable as a
            // RuntimeException; throwing its result ends this path for the compiler.
            throw rethrow(t);
        }
        if (logger.isLoggable(JeusMessage_Session_Default.SessionManagerStarted_7200_LEVEL)) {
            logger.log(JeusMessage_Session_Default.SessionManagerStarted_7200_LEVEL,
                    JeusMessage_Session_Default.SessionManagerStarted_7200, toString());
        }
    }

    public void stop() {
        stop(null);
    }

    public void stop(Object[] param) {
        synchronized (stateLock) {
            // A stop during STARTING is dropped, so a stop racing a start leaves the component
            // started.
            if (state != State.STARTED) {
                return;
            }
            state = State.STOPPING;
        }
        try {
            doStop(param);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Session_Default.SessionManagerStopFailed_7211_LEVEL)) {
                logger.log(JeusMessage_Session_Default.SessionManagerStopFailed_7211_LEVEL,
                        JeusMessage_Session_Default.SessionManagerStopFailed_7211, toString(), t);
            }
            throw rethrow(t);
        } finally {
            // Runs on success and on failure alike, so a failed doStop cannot leave the state at
            // STOPPING.
            state = State.STOPPED;
        }
        if (logger.isLoggable(JeusMessage_Session_Default.SessionManagerStopped_7201_LEVEL)) {
            logger.log(JeusMessage_Session_Default.SessionManagerStopped_7201_LEVEL,
                    JeusMessage_Session_Default.SessionManagerStopped_7201, toString());
        }
    }

    public boolean isStarted() {
        return state == State.STARTED;
    }

    public boolean isStopping() {
        return state == State.STOPPING;
    }

    /**
     * True from the beginning of doStart until stop begins.
     */
    public boolean isRunning() {
        // Reads the volatile field once, so both comparisons test the same value.
        State current = state;
        return current == State.STARTING || current == State.STARTED;
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        // A checked exception, e.g. an IOException from doStart, becomes an IllegalStateException
        // with it as the cause.
        return (t instanceof RuntimeException) ? (RuntimeException) t : new IllegalStateException(t);
    }

    protected abstract void doStart(Object[] param) throws Throwable;

    protected abstract void doStop(Object[] param) throws Throwable;
}
