/*
 * Exposes static calls that create a TransportSessionTransceiver for a network scope and destroy
 * one scope or all of them, all through one private factory instance. allocateObject builds an
 * unstarted transceiver from the single config argument, and destroyObject stops an instance
 * through its LifeCycle interface.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.spi.LifeCycle;
import jeus.sessionmanager.servlet.util.factory.AbstractGlobalObjectFactory;

public class TransportSessionTransceiverFactory extends AbstractGlobalObjectFactory {
    private static final TransportSessionTransceiverFactory TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON =
            new TransportSessionTransceiverFactory();

    /**
     * create global TransportSessionTransceiver for the given network scope.
     */
    public static TransportSessionTransceiver createSessionTransceiver(String networkScope, SessionManagerConfig distManagerConfig) {
        // The config is wrapped in a one-element array, the only shape allocateObject accepts.
        return (TransportSessionTransceiver) TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON.createObject(networkScope,
                new Object[]{distManagerConfig});
    }

    /**
     * destroy global TransportSessionTransceiver.
     *
     * @param scope scope for which transceiver is stopped
     */
    public static void destroySessionTransceiver(String scope) {
        TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON.destroyObject(scope);
    }

    public static void destroy() {
        TRANSPORT_SESSION_TRANSCEIVER_FACTORY_SINGLETON.destroyAll();
    }

    /**
     * Returns null for a null array or for any length other than one. An element that is not a
     * DistributedSessionManagerConfig throws ClassCastException, which is printed before null is
     * returned.
     */
    protected Object allocateObject(Object[] params) {
        if (params == null) {
            return null;
        }

        if (params.length != 1) {
            return null;
        }

        DistributedSessionManagerConfig managerConfig;
        try {
            managerConfig = (DistributedSessionManagerConfig) params[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new TransportSessionTransceiver(managerConfig);
    }

    /**
     * Null objects are skipped. Stop failures are swallowed so that destroying one transceiver
     * does not throw to the caller.
     */
    protected void destroyObject(Object object) {
        if (object == null) {
            return;
        }
        try {
            ((LifeCycle) object).stop();
        } catch (Throwable e) {
            // ignore this exception
        }
    }
}
