// Stand-in for the application-server platform: the dialling side of a TCP transport link.
package jeus.transport.jeus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportWaitTimeoutException;

public class JEUSClientTransport extends Transport {

    public JEUSClientTransport(JEUSTransportConfig config) throws TransportException {
        super(dial(config), config.requestPool());
    }

    private static Socket dial(JEUSTransportConfig config) throws TransportException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getConnectTimeout());
            return s;
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            throw new TransportException("cannot connect to " + config.getHost() + ":" + config.getPort() + ": " + e, e);
        }
    }

    /** Starts the reader, then sends each parameter as a one-way message. */
    public void start(Object[] params) throws TransportException {
        start();
        if (params != null) {
            for (Object p : params) {
                sendMessage(p);
            }
        }
    }

    /** The resolved address this link was connected to. */
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    /** Sends a request and waits up to ms milliseconds (0 or less: no limit) for the peer's reply, which may be null. */
    public Object request(Object message, int ms) throws TransportException {
        long id = ids.incrementAndGet();
        CompletableFuture<Object> reply = new CompletableFuture<>();
        pending.put(id, reply);
        try {
            if (!isConnected()) {
                throw new TransportException("link to " + getRemoteAddress() + " is closed");
            }
            send(REQ, id, message);
            return ms > 0 ? reply.get(ms, TimeUnit.MILLISECONDS) : reply.get();
        } catch (TimeoutException e) {
            throw new TransportWaitTimeoutException("no reply from " + getRemoteAddress() + " within " + ms + " ms");
        } catch (ExecutionException e) {
            throw (TransportException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException("interrupted while waiting for " + getRemoteAddress(), e);
        } finally {
            pending.remove(id);
        }
    }
}
