// Stand-in for the application-server platform: a TCP listener that turns each accepted socket into a link.
package jeus.transport.jeus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;

public class JEUSTransportServer extends TransportServer {
    private final ServerSocket serverSocket;
    private final Executor pool;
    private final Set<Transport> links = ConcurrentHashMap.newKeySet();

    public JEUSTransportServer(JEUSTransportConfig config) throws TransportException {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(config.getHost() == null ? new InetSocketAddress(config.getPort())
                    : new InetSocketAddress(config.getHost(), config.getPort()));
        } catch (IOException | IllegalArgumentException e) {
            throw new TransportException("cannot listen on " + config.getHost() + ":" + config.getPort() + ": " + e, e);
        }
        pool = config.requestPool();
    }

    @Override
    public void start() {
        Thread acceptor = new Thread(this::acceptLoop, "transport-accept-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Transport link = new Transport(s, pool) {
                    @Override
                    protected void closed() {
                        links.remove(this);
                    }
                };
                links.add(link);
                TransportAcceptListener l = acceptListener;
                if (l != null) {
                    l.onAccept(this, link);
                }
            } catch (IOException | TransportException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    /** Closes the listener and every accepted link. */
    @Override
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Transport link : links) {
            link.stop();
        }
    }

    /** The number of accepted links still open. */
    public int getConnectionCount() {
        return links.size();
    }
}
