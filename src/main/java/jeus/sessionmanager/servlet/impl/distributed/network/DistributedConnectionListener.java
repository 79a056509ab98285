/*
 * Receives messages, requests and transport errors for the distributed session network and hands
 * them to one packet handler owned by a lazily created singleton. A non-empty String message is
 * taken as the sending server's name and bound to the transport's remote address, the same binding
 * registerAddress makes directly. Requests that carry a payload go to the handler, which produces
 * the reply object. The register, unregister and lookup methods pass application-keyed session and
 * login managers through to that same handler, so they all share its state.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.DistributedPacketHandler;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.DistributedWebPacketHandler;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.logging.JeusLogger;

public class DistributedConnectionListener implements MessageTransportListener {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Volatile so that the double-checked locking in getInstance shows a fully constructed
     * listener to threads that skip the synchronized block.
     */
    private static volatile DistributedConnectionListener SINGLETON;

    private final DistributedPacketHandler handler;

    private DistributedConnectionListener(DistributedPacketHandler handler) {
        this.handler = handler;
    }

    public static DistributedConnectionListener getInstance() {
        // The first check avoids locking once the listener exists; the second, under the class
        // lock, stops two threads that both saw null from each building a listener with its own
        // handler.
        if (SINGLETON == null) {
            synchronized (DistributedConnectionListener.class) {
                if (SINGLETON == null) {
                    SINGLETON = new DistributedConnectionListener(new DistributedWebPacketHandler(null));
                }
            }
        }

        return SINGLETON;
    }

    @Override
    public void onMessage(Transport transport, Object message) throws Exception {
        if (message == null) {
            // The Exception is passed only so the log carries a stack trace for where the empty
            // message arrived; nothing is thrown.
            if (logger.isLoggable(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL, JeusMessage_Session_Distributed.SocketStreamNoValid_2188, new Exception("failed to handle a message"));
            }
        } else {
            // Messages of any other type are dropped without logging, as are empty strings.
            if (message instanceof String) {
                String serverName = (String) message;
                if (!serverName.isEmpty()) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL, JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101, serverName);
                    }

                    handler.setServerName(transport.getRemoteAddress(), serverName);
                }
            }
        }
    }

    @Override
    public Object onRequest(Transport transport, Request request) throws Exception {
        if (request.getMessage() == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL, JeusMessage_Session_Distributed.SocketStreamNoValid_2188, new Exception("failed to handle a message"));
            }

            // A request with no payload gets a null reply, and the handler is not called.
            return null;
        } else {
            return handler.handleSessionRequest(transport, request);
        }
    }

    @Override
    public void onException(Transport transport, Exception exception) {
        handler.handleException(transport, exception);
    }

    public void registerSessionManager(String applicationName, JeusWebSessionManager sessionManager) {
        handler.registerSessionManager(applicationName, sessionManager);
    }

    public void registerLoginManager(String applicationName, JeusLoginManager loginManager) {
        handler.registerLoginManager(applicationName, loginManager);
    }

    public void unRegisterSessionManager(String applicationName) {
        handler.unRegisterSessionManager(applicationName);
    }

    public JeusLoginManager getLoginManager(String applicationName) {
        return handler.getLoginManager(applicationName);
    }

    public void registerAddress(String remoteAddress, String targetServer) {
        handler.setServerName(remoteAddress, targetServer);
    }

}
