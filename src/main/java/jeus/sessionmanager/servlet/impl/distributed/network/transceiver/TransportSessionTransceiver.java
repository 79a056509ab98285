/*
 * Runs the network endpoint through which distributed web session managers exchange packets with
 * other server instances. On start it binds a transport server; each accepted connection is
 * started in onAccept and given the shared connection listener. For outbound traffic it keeps one
 * client transport per target server name and rebuilds it when it is missing, disconnected or
 * aimed at an address other than the one now resolved from the registered configs or from SCF node
 * info. Concurrent connects to the same server go through a leader marker and a per-server
 * monitor, so one thread dials while the others wait for its result.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.net.SocketID;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.DistributedConnectionListener;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionManagedThreadPoolFactory;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;
import jeus.transport.TransportWaitTimeoutException;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;
import jeus.util.SafeCastingUtil;
import jeus.util.logging.JeusLogger;

/**
 * This class is responsible for communicating with the other instances of the same group communication. Major
 * responsibilities of this class are following.
 * <ul>
 * <li> Creates the transport server for incoming connection request.</li>
 * <li> Handles the transport level exceptions of requests.</li>
 * <li> Sets the connection listener on all established connections: accepted or created.</li>
 * <li> Keeps one client transport per target server.</li>
 * <li> Creates a new client transport when no connected one exists for a target server.</li>
 * </ul>
 */
public class TransportSessionTransceiver extends LifeCycleSupport implements SessionNetworkConstants,
        TransportAcceptListener {
    /**
     * Logger for this class.
     */
    private static final transient JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Buffer size which will be set for the non-block write
     */
    private static final int NETWORK_WRITE_LIMIT = 10 * 1024 * 1024;

    /**
     * Buffer size which will be set for the non-block write
     */
    private static final int NETWORK_WRITE_RESTART_LIMIT = 3 * 1024 * 1024;

    /**
     * Transport locker object
     */
    private final ConcurrentHashMap<String, Object> transportLockMap = new ConcurrentHashMap<String, Object>();

    /**
     * Default connection time out
     */
    private int connectionTimeout;

    /**
     * Read wait timeout
     */
    private int replyWaitTimeout;

    /**
     * Transport server instance
     */
    private JEUSTransportServer transportServer;

    /**
     * Transport factory instance
     */
    private TransportFactory transportFactory;

    /**
     * reserved thread number.
     */
    private int reservedThreadNum;

    /**
     * Manager config instance
     */
    private DistributedSessionManagerConfig managerConfig;

    /**
     * Connection Listener instance
     */
    private DistributedConnectionListener connectionListener;

    /**
     * Server name for this instance
     */
    private String serverName;

    /**
     * Live outbound transport per target server name. A thread writes to it only while holding the
     * leader marker for that server, inside that server's monitor; waiters and sendPacket read it
     * without locking.
     */
    private ConcurrentHashMap<String, JEUSClientTransport> clientTransportMap =
            new ConcurrentHashMap<String, JEUSClientTransport>();

    /**
     * Manager configs keyed by shared scope. getSocketAddress scans all of them to resolve a
     * server name.
     */
    private ConcurrentHashMap<String, DistributedSessionManagerConfig> configMap =
            new ConcurrentHashMap<String, DistributedSessionManagerConfig>();

    /**
     * TransportSessionTransceiver constructor
     *
     * @param config manager config instance.
     */
    TransportSessionTransceiver(DistributedSessionManagerConfig config) {
        managerConfig = config;
        serverName = config.getServerName();

        reservedThreadNum = config.getReservedThreadNum();

        // Both timeouts are narrowed to int through SafeCastingUtil. connectionTimeout serves the
        // listening server and every outbound client; replyWaitTimeout bounds each request/reply
        // in sendPacket.
        connectionTimeout = SafeCastingUtil.casting2Int(config.getConnectTimeout());
        replyWaitTimeout = SafeCastingUtil.casting2Int(config.getReadTimeout());

        // Register Connection Listener for all connections
        connectionListener = DistributedConnectionListener.getInstance();
        try {
            // The "jeus" factory serves the server bind in doStart and the client connects. If the
            // lookup throws, the exception is only printed and the field stays null.
            transportFactory = TransportFactory.getTransportFactory("jeus");
        } catch (TransportException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start method invoked by the LifeCycleSupport class
     *
     * @param params parameter
     * @throws Throwable if any error occurs during the body operation.
     */
    protected void doStart(Object[] params)
            throws Throwable {
        // 1. Creates the TransportServer to accept a coming connection request.
        JEUSTransportConfig transportConfig = (JEUSTransportConfig) transportFactory.createTransportConfig();

        // The config must be fully populated before bind, because bind builds the server from it.
        setTransportConfig(transportConfig);

        transportServer = (JEUSTransportServer) transportFactory.bind(transportConfig);
        // The accept listener is registered before start, so every accepted connection passes
        // through onAccept and gets the connection listener.
        transportServer.setAcceptListener(this);
        // 2. start the transport.
        transportServer.start();
    }

    /**
     * Fills the server-side transport config: name, non-blocking write thresholds, thread pool,
     * local address and port, virtual ID and connect timeout.
     */
    private void setTransportConfig(JEUSTransportConfig transportConfig) {
        transportConfig.setName("WebSessionTransceiver");

        transportConfig.setNonBlockingWriteRestart(NETWORK_WRITE_LIMIT);
        transportConfig.setNonBlockingWriteRepeat(NETWORK_WRITE_RESTART_LIMIT);

        // Server-side handling threads come from a pool factory sized by the configured reserved
        // thread count.
        transportConfig.setManagedThreadPoolFactory(new SessionManagedThreadPoolFactory(reservedThreadNum));

        transportConfig.setHost(managerConfig.getLocalAddress());
        transportConfig.setPort(managerConfig.getListenPort());
        // Outbound clients in connectToTarget set the same virtual ID on their configs.
        transportConfig.setVirtualID(SESSION_TRANSCEIVER_VIRTUAL_ID);

        transportConfig.setConnectTimeout(connectionTimeout);
    }

    /**
     * doStop method invoked by the LifeCycleSupport class. Stops the transport server.
     *
     * @param param the parameter object
     * @throws Throwable if any error occur in this method
     */
    @Override
    protected void doStop(Object[] param)
            throws Throwable {
        if (transportServer != null) {
            try {
                // Stop failures are swallowed so that the reference below is still cleared; a
                // later doStart binds a fresh server.
                transportServer.stop();
            } catch (Throwable e) {
                // ignore this exception
            }
        }
        transportServer = null;
    }

    /**
     * Creates and starts a client transport to the given address and sets the connection listener on it.
     *
     * @param targetAddress target socket address
     * @return connected jeus client transport instance, or null if the connection failed
     */
    public JEUSClientTransport connectToTarget(InetSocketAddress targetAddress) {
        JEUSClientTransport targetConnection;

        // Initiates a new connection to the corresponding node.
        try {
            // The factory is looked up again on each connect, and the result replaces the field.
            transportFactory = TransportFactory.getTransportFactory("jeus");
            // Creates the client transport.
            JEUSTransportConfig transportConfig = (JEUSTransportConfig) transportFactory.createTransportConfig();

            // The client dials the literal IP and port of the resolved address rather than a host
            // name.
            transportConfig.setHost(targetAddress.getAddress().getHostAddress());
            transportConfig.setPort(targetAddress.getPort());
            transportConfig.setVirtualID(SESSION_TRANSCEIVER_VIRTUAL_ID);

            // timeout for client connect
            transportConfig.setConnectTimeout(connectionTimeout);
            // don't connect retry
            transportConfig.setConnectTryCount(0);

            // All outbound transports of this instance share a selector group named after the
            // local server, e.g. "web_session[server1]".
            transportConfig.setSelectorGroupName("web_session[" + serverName + "]");

            targetConnection = (JEUSClientTransport) transportFactory.connect(transportConfig);
            // 3. start the transport.
            try {
                // The local server name is the only start argument.
                targetConnection.start(new Object[]{serverName});
            } catch (Throwable throwable) {
                // On start failure the full stack trace is printed only at FINE or FINEST;
                // otherwise only the message is logged as ConnectionInitFailed_2191. In both cases
                // the transport is stopped and null is returned, so callers treat the target as
                // unreachable.
                if (logger.isLoggable(Level.FINE) || logger.isLoggable(Level.FINEST)) {
                    throwable.printStackTrace();
                } else if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionInitFailed_2191_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ConnectionInitFailed_2191_LEVEL,
                            JeusMessage_Session_Distributed.ConnectionInitFailed_2191, throwable.getMessage());
                }
                try {
                    if (targetConnection != null) {
                        targetConnection.stop();
                    }
                } catch (Throwable e) {
                    // ignore this exception
                }
                return null;
            }
        } catch (TransportException e) {
            // no need to print exception
            return null;
        }

        // 4. Add a TransportListener to get the exception raised in the connection real time.
        targetConnection.setTransportListener(connectionListener);

        // The listener is attached only after a successful start, so transports that fail to start
        // never report to it.
        return targetConnection;
    }


    /**
     * Reads the bound server's count, so doStart must have run: the field is null before start and
     * after doStop.
     */
    public int getConnectionCount() {
        return transportServer.getConnectionCount();
    }

    public Map getConnectionStatus() {
        // Always returns an empty, immutable map.
        return Collections.emptyMap();
    }

    /**
     * Sends the request to the remote member and get the corresponding response if any.
     *
     * @param targetTransport transport to be used.
     * @param sendingPacket   Subclass of SessionPacket instance which is sended to the destination.
     * @return receiving response from the destination member if any.
     */
    public SessionPacket sendPacket(JEUSClientTransport targetTransport, SessionPacket sendingPacket) {
        // Sends one request on the transport passed in and waits up to replyWaitTimeout for the
        // reply, which SessionPacket.recv decodes. Returns null without sending when the transport
        // is null or not connected, and also returns null on any failure.
        SessionPacket receivePacket = null;
        try {
            // Sending message to the corresponding node.
            if (targetTransport != null && targetTransport.isConnected()) {
                Object receiveMessage = targetTransport.request(sendingPacket.getByteArrayMessage(), replyWaitTimeout);
                receivePacket = SessionPacket.recv(receiveMessage);
            }
        } catch (TransportException e) {
            // A timeout is checked first so that it is logged as 2184 with the remote address and
            // the opcode; other transport errors are logged as 2189.
            if (e instanceof TransportWaitTimeoutException) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184_LEVEL,
                            JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184, new Object[]
                            {"(" + targetTransport.getRemoteSocketAddress() + ")", sendingPacket.getOpcode()}, e);
                }
                return null;
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189_LEVEL,
                        JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189, e);
            }
            return null;
        } catch (Exception e) {
            // Non-transport exceptions are only printed; execution falls through with
            // receivePacket still null.
            e.printStackTrace();
        }
        return receivePacket;
    }

    /**
     * Name-based variant. It reuses the cached transport when isConnected confirms that it still
     * targets the address now resolved. Otherwise it goes through the leader-guarded
     * connectToTarget(String) and returns null if that still yields no matching live transport.
     * Errors are handled as in the transport variant.
     */
    public SessionPacket sendPacket(String targetServer, SessionPacket sendingPacket) {
        JEUSClientTransport targetTransport = clientTransportMap.get(targetServer);
        // The address is resolved on every send, so a change in the configured address makes the
        // cached transport fail the check and triggers a reconnect.
        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);
        if (!isConnected(targetTransport, targetAddress)) {
            targetTransport = connectToTarget(targetServer);

            // The result is rechecked because a waiting thread gets whatever the leader cached,
            // which may be null or stale.
            if (!isConnected(targetTransport, targetAddress)) {
                return null;
            }
        }

        SessionPacket receivePacket = null;
        try {
            // Sending message to the corresponding node.
            Object receiveMessage = targetTransport.request(sendingPacket.getByteArrayMessage(), replyWaitTimeout);
            receivePacket = SessionPacket.recv(receiveMessage);
        } catch (TransportException e) {
            if (e instanceof TransportWaitTimeoutException) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184_LEVEL,
                            JeusMessage_Session_Distributed.ConnectionReadTimeoutOccurred_2184, new Object[]
                            {"(" + targetTransport.getRemoteSocketAddress() + ")", sendingPacket.getOpcode()}, e);
                }
                return null;
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189_LEVEL,
                        JeusMessage_Session_Distributed.UnexpectedExceptionWhileReply_2189, e);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return receivePacket;
    }

    private boolean isConnected(JEUSClientTransport targetTransport, InetSocketAddress targetAddress) {
        return (targetAddress != null && targetTransport != null && targetTransport.isConnected() &&
                targetTransport.getRemoteSocketAddress().equals(targetAddress));
    }

    /**
     * Same check keyed by server name, using the cached transport and a freshly resolved address.
     */
    private boolean isConnected(String targetServer) {
        JEUSClientTransport jeusClientTransport = clientTransportMap.get(targetServer);
        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);
        return isConnected(jeusClientTransport, targetAddress);
    }

    /**
     * Leader/follower connect. The thread whose putIfAbsent of the leader key succeeds rechecks
     * the cache and dials if needed. In its finally block it removes the marker, then, inside the
     * per-server monitor, caches a non-null transport, registers its remote address with the
     * connection listener and wakes the waiters. The other threads wait on the monitor and then
     * return whatever is cached.
     */
    private JEUSClientTransport connectToTarget(String targetServer) {
        // For "server2" the marker key is "server2Leader" and its value is the holder's thread
        // name; the per-server monitor lives in the same map under "server2".
        String leaderKey = targetServer + "Leader";
        JEUSClientTransport targetTransport = null;
        Object connectionLockPerServer = getConnectionLockPerServer(targetServer);

        while (true) {
            if (transportLockMap.putIfAbsent(leaderKey, Thread.currentThread().getName()) == null) {
                try {
                    targetTransport = clientTransportMap.get(targetServer);

                    InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);
                    // Rechecked because a previous leader may have connected between the caller's
                    // own check and this thread winning the marker.
                    if (!isConnected(targetTransport, targetAddress)) {
                        // Unknown server: logged as 2192 and null is returned; the finally block
                        // still clears the marker and wakes the waiters.
                        if (targetAddress == null) {
                            if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionAlreadyClosed_2192_LEVEL)) {
                                logger.log(JeusMessage_Session_Distributed.ConnectionAlreadyClosed_2192_LEVEL,
                                        JeusMessage_Session_Distributed.ConnectionAlreadyClosed_2192,
                                        targetServer);
                            }
                            return null;
                        }
                        targetTransport = connectToTarget(targetAddress);
                    }
                } finally {
                    // The marker is removed before the monitor is taken. A follower that checks
                    // the marker inside the monitor after this point sees null and loops, so it
                    // never waits for a notifyAll that has already fired.
                    transportLockMap.remove(leaderKey);
                    synchronized (connectionLockPerServer) {
                        if (targetTransport != null) {
                            // Only a successful connect replaces the cached entry; a failed
                            // attempt leaves the previous transport in the map.
                            clientTransportMap.put(targetServer, targetTransport);
                            connectionListener.registerAddress(targetTransport.getRemoteAddress(), targetServer);
                        }
                        connectionLockPerServer.notifyAll();
                    }
                }
                break;
            } else {
                synchronized (connectionLockPerServer) {
                    // Checked while holding the monitor: if the leader has already finished, the
                    // loop retries instead of waiting.
                    if (transportLockMap.get(leaderKey) == null) {
                        continue;
                    }
                    try {
                        // Interrupts are swallowed; after waking, the thread just reads the cache.
                        connectionLockPerServer.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // The cached value is returned unchecked; sendPacket verifies it with isConnected.
                targetTransport = clientTransportMap.get(targetServer);
                break;
            }
        }
        return targetTransport;
    }

    /**
     * Same leader/follower protocol as connectToTarget(String). Here the address is resolved once
     * before the loop, the new transport's address is not registered with the connection listener,
     * and the result is whether the final transport is connected to that address. An unknown
     * server yields false.
     */
    public boolean checkAndConnectToTarget(String targetServer) {
        String leaderKey = targetServer + "Leader";
        JEUSClientTransport targetTransport = null;
        Object connectionLockPerServer = getConnectionLockPerServer(targetServer);
        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);

        while (true) {
            if (transportLockMap.putIfAbsent(leaderKey, Thread.currentThread().getName()) == null) {
                try {
                    targetTransport = clientTransportMap.get(targetServer);
                    if (!isConnected(targetTransport, targetAddress)) {
                        if (targetAddress == null) {
                            if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionAlreadyClosed_2192_LEVEL)) {
                                logger.log(JeusMessage_Session_Distributed.ConnectionAlreadyClosed_2192_LEVEL,
                                        JeusMessage_Session_Distributed.ConnectionAlreadyClosed_2192,
                                        targetServer);
                            }
                            return false;
                        }
                        targetTransport = connectToTarget(targetAddress);
                    }
                } finally {
                    transportLockMap.remove(leaderKey);
                    synchronized (connectionLockPerServer) {
                        if (targetTransport != null) {
                            clientTransportMap.put(targetServer, targetTransport);
                        }
                        connectionLockPerServer.notifyAll();
                    }
                }
                break;
            } else {
                synchronized (connectionLockPerServer) {
                    if (transportLockMap.get(leaderKey) == null) {
                        continue;
                    }
                    try {
                        connectionLockPerServer.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                targetTransport = clientTransportMap.get(targetServer);
                break;
            }
        }
        // Followers are judged here too, against the address resolved before they waited.
        return (isConnected(targetTransport, targetAddress));
    }

    /**
     * Asks each registered config in map iteration order and returns the first non-null address.
     * If a config throws IllegalStateException, the scan stops and the address comes from
     * SessionSCFService.NODE_INFO_MAP as host plus base port. Returns null when neither source
     * knows the server.
     */
    private SocketAddress getSocketAddress(String target) {
        try {
            for (Map.Entry<String, DistributedSessionManagerConfig> e : configMap.entrySet()) {
                DistributedSessionManagerConfig config = e.getValue();
                if (config != null) {
                    InetSocketAddress address = config.getServerINetSocketAddress(target);
                    if (address != null) {
                        return address;
                    }
                }
            }
        } catch (IllegalStateException e) {
            SocketID socketID = SessionSCFService.NODE_INFO_MAP.get(target);
            if (socketID != null) {
                return new InetSocketAddress(socketID.getHost(), socketID.getBasePort());
            }
        }
        return null;
    }

    /**
     * Creates a server's monitor lazily; with putIfAbsent, the losing thread in a race adopts the
     * winner's object, so all threads lock the same monitor.
     */
    private Object getConnectionLockPerServer(String serverName) {
        Object connectionLockPerServer = transportLockMap.get(serverName);
        if (connectionLockPerServer == null) {
            connectionLockPerServer = new Object();
            Object previousValue = transportLockMap.putIfAbsent(serverName, connectionLockPerServer);
            if (previousValue != null) {
                connectionLockPerServer = previousValue;
            }
        }
        return connectionLockPerServer;
    }

    /**
     * Overriding method to provide a way to get notice about incoming connection. When any connection comes, this class
     * starts it and sets the connection listener to the accepted transport.
     *
     * @param transportServer the TransportServer which accepts the transport.
     * @param transport       the accepted transport.
     */
    public void onAccept(TransportServer transportServer, Transport transport) {
        try {
            // An accepted transport is started here. If start fails, a still-running transport is
            // stopped and no listener is attached.
            transport.start();
        } catch (Throwable e) {
            try {
                if (transport.isRunning()) {
                    transport.stop();
                }
            } catch (Throwable stopEx) {
                // ignore this exception.
            }
            return;
        }

        // Register Connection Listener by all connections
        transport.setTransportListener(connectionListener);
    }

    /**
     * Registration and lookup calls delegate to the shared DistributedConnectionListener instance
     * obtained in the constructor.
     */
    public void registerSessionManager(String name, JeusWebSessionManager manager) {
        connectionListener.registerSessionManager(name, manager);
    }

    public void registerLoginManager(String clusterName, JeusLoginManager jeusLoginManager) {
        connectionListener.registerLoginManager(clusterName, jeusLoginManager);
    }

    public Object getLoginManager(String clusterName) {
        return connectionListener.getLoginManager(clusterName);
    }

    public void unRegisterSessionManager(String name) {
        connectionListener.unRegisterSessionManager(name);
    }

    public void addSessionManagerConfig(String sharedScope, DistributedSessionManagerConfig config) {
        // putIfAbsent keeps the first config for each shared scope; later calls for the same scope
        // are ignored.
        configMap.putIfAbsent(sharedScope, config);
    }
}
