// Stand-in for the application-server platform: one TCP link carrying object frames (accepted side and client base).
package jeus.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frames are {kind, id, payload} arrays. MSG is handled on the reader thread, REQ on the pool and answered with a REP
 * (or ERR) of the same id. The reader waits for a listener before handling anything but replies.
 */
public abstract class Transport {
    protected static final int MSG = 0, REQ = 1, REP = 2, ERR = 3;

    protected final Socket socket;
    protected final Map<Long, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
    protected final AtomicLong ids = new AtomicLong();
    private final Executor pool;
    private final ObjectOutputStream out;
    private final String remoteAddress;
    private MessageTransportListener listener;
    private boolean started, closed, stoppedLocally;

    protected Transport(Socket socket, Executor pool) throws TransportException {
        this.socket = socket;
        this.pool = pool;
        this.remoteAddress = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        try {
            socket.setTcpNoDelay(true);
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            throw new TransportException("cannot open a link to " + remoteAddress + ": " + e, e);
        }
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized boolean isConnected() {
        return !closed;
    }

    public synchronized boolean isRunning() {
        return started && !closed;
    }

    /** Starts the reader thread. */
    public synchronized void start() {
        if (started || closed) {
            return;
        }
        started = true;
        Thread reader = new Thread(this::readLoop, "transport-reader-" + remoteAddress);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void setTransportListener(MessageTransportListener listener) {
        this.listener = listener;
        notifyAll();
    }

    /** Closes the link without calling onException; pending requests fail. */
    public void stop() {
        synchronized (this) {
            stoppedLocally = true;
        }
        close(null);
    }

    /** Sends a one-way message; the peer passes it to onMessage in the order sent. */
    public void sendMessage(Object message) throws TransportException {
        send(MSG, 0, message);
    }

    protected void send(int kind, long id, Object payload) throws TransportException {
        try {
            synchronized (out) {
                out.writeObject(new Object[]{kind, id, payload});
                out.reset();
                out.flush();
            }
        } catch (IOException e) {
            throw new TransportException("cannot write to " + remoteAddress + ": " + e, e);
        }
    }

    private void readLoop() {
        Exception cause;
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                Object[] frame = (Object[]) in.readObject();
                int kind = (Integer) frame[0];
                long id = (Long) frame[1];
                if (kind == REP || kind == ERR) {
                    CompletableFuture<Object> reply = pending.remove(id);
                    if (reply != null && kind == REP) {
                        reply.complete(frame[2]);
                    } else if (reply != null) {
                        reply.completeExceptionally(new TransportException("request failed at peer: " + frame[2]));
                    }
                    continue;
                }
                MessageTransportListener l = awaitListener();
                if (l == null) {
                    return;
                }
                if (kind == MSG) {
                    try {
                        l.onMessage(this, frame[2]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    pool.execute(() -> handleRequest(l, id, frame[2]));
                }
            }
        } catch (Exception e) {
            cause = e;
        }
        close(cause);
    }

    private void handleRequest(MessageTransportListener l, long id, Object message) {
        try {
            Object reply;
            try {
                reply = l.onRequest(this, new Request(message));
            } catch (Exception e) {
                send(ERR, id, String.valueOf(e));
                return;
            }
            send(REP, id, reply);
        } catch (TransportException e) {
            // the link is gone; the reader reports it
        }
    }

    private synchronized MessageTransportListener awaitListener() throws InterruptedException {
        while (listener == null && !closed) {
            wait();
        }
        return closed ? null : listener;
    }

    private void close(Exception cause) {
        MessageTransportListener l;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
            l = stoppedLocally ? null : listener;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        TransportException failure = new TransportException("link to " + remoteAddress + " closed", cause);
        for (CompletableFuture<Object> reply : pending.values()) {
            reply.completeExceptionally(failure);
        }
        pending.clear();
        closed();
        if (l != null) {
            l.onException(this, cause);
        }
    }

    /** Called once when the link has closed, for either reason. */
    protected void closed() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + remoteAddress + "]";
    }
}
