package jeus.sessionmanager.servlet.spi;

/**
 * A component that is started and stopped by its owner.
 */
public interface LifeCycle {
    void start();

    void start(Object[] param);

    void stop();

    void stop(Object[] param);

    boolean isStarted();

    boolean isStopping();

    boolean isRunning();
}
