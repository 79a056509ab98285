// Stand-in for the application-server platform: this process's group-membership node (heartbeats over TCP links).
package jeus.scf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;
import jeus.util.HostInfo;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * Listens on base port + 1 and keeps one outgoing link to each configured server, redialled every 500 ms. Every 500 ms
 * it sends {"HELLO", name, host, basePort, scopes} on each link. A peer is alive in a scope while its Hellos list it;
 * silence for 2 s or a broken link fails it, a {"BYE", name} makes it leave. Messages travel as
 * {"USER", scope, component, sender, bytes}. All state is guarded by the class lock.
 */
public final class GroupNode {
    /** The name of the scope that every server joins. */
    public static final String DOMAIN = "#domain";
    static final long HEARTBEAT_MS = 500, SILENCE_MS = 2000;

    static MemberInfo me;
    private static final Map<String, SCFContext> contexts = new LinkedHashMap<>();
    private static final Map<String, Peer> peers = new LinkedHashMap<>();
    private static final Map<Transport, String> linkPeers = new ConcurrentHashMap<>();
    private static final Receiver receiver = new Receiver();
    private static ServerContext serverContext;
    private static TransportServer server;
    private static volatile boolean running;

    private static final class Peer {
        final String name;
        MemberInfo info;
        Set<String> scopes = new HashSet<>();
        long lastSeen;
        boolean alive;
        JEUSClientTransport out;

        Peer(String name) {
            this.name = name;
        }
    }

    private GroupNode() {
    }

    /** The context of the named scope, joined on first request; starts the node if needed. */
    public static synchronized SCFContext context(String name) {
        start();
        SCFContext c = contexts.get(name);
        if (c == null) {
            c = new SCFContext(name, me);
            contexts.put(name, c);
            for (Peer p : peers.values()) {
                if (p.alive && p.scopes.contains(name)) {
                    c.update(p.info, true, false);
                }
            }
        }
        return c;
    }

    private static void start() {
        if (me != null) {
            return;
        }
        serverContext = JeusEnvironment.currentServerContext();
        me = new MemberInfo(JeusEnvironment.getCurrentServerName(), serverContext.getLocalAddress(),
                JeusEnvironment.getListenPort());
        contexts.put(DOMAIN, new SCFContext(DOMAIN, me));
        JEUSTransportConfig config = new JEUSTransportConfig();
        config.setHost(serverContext.getLocalAddress());
        config.setPort(JeusEnvironment.getListenPort() + 1);
        try {
            server = new JEUSTransportServer(config);
            server.setAcceptListener(receiver);
            server.start();
        } catch (TransportException e) {
            System.err.println("group node of " + me.getName() + " cannot listen, no peer will see it: " + e);
        }
        running = true;
        Thread heartbeat = new Thread(GroupNode::heartbeatLoop, "scf-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        Runtime.getRuntime().addShutdownHook(new Thread(GroupNode::stop, "scf-stop"));
    }

    /** Says Bye to every peer and closes all links; peers see a Leave. */
    public static void stop() {
        List<Peer> all;
        synchronized (GroupNode.class) {
            if (!running) {
                return;
            }
            running = false;
            all = new ArrayList<>(peers.values());
        }
        for (Peer p : all) {
            synchronized (p) {
                if (p.out != null) {
                    try {
                        p.out.sendMessage(new Object[]{"BYE", me.getName()});
                    } catch (TransportException e) {
                        // the peer is gone already
                    }
                    p.out.stop();
                    p.out = null;
                }
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    private static void heartbeatLoop() {
        while (running) {
            Object[] hello;
            List<Peer> targets = new ArrayList<>();
            synchronized (GroupNode.class) {
                long now = System.currentTimeMillis();
                for (Peer p : peers.values()) {
                    if (p.alive && now - p.lastSeen > SILENCE_MS) {
                        down(p, true);
                    }
                }
                hello = new Object[]{"HELLO", me.getName(), me.getPhysicalInformation(), me.getAddress().getBasePort(),
                        contexts.keySet().toArray(new String[0])};
                for (String name : serverContext.getServerNames()) {
                    if (!name.equals(me.getName())) {
                        targets.add(peer(name));
                    }
                }
            }
            for (Peer p : targets) {
                post(p, hello);
            }
            try {
                Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Peer peer(String name) {
        return peers.computeIfAbsent(name, Peer::new);
    }

    /** Sends on the peer's outgoing link, dialling it first if needed. */
    private static void post(Peer p, Object[] message) {
        synchronized (p) {
            if (!running) {
                return;
            }
            if (p.out == null || !p.out.isConnected()) {
                p.out = dial(p.name);
            }
            if (p.out != null) {
                try {
                    p.out.sendMessage(message);
                } catch (TransportException e) {
                    // the link's reader reports the break
                }
            }
        }
    }

    private static JEUSClientTransport dial(String name) {
        HostInfo host = serverContext.getServerHostInfo(name);
        if (host == null) {
            return null;
        }
        JEUSTransportConfig config = new JEUSTransportConfig();
        config.setHost(host.getHostname());
        config.setPort(host.getPort() + 1);
        config.setConnectTimeout((int) HEARTBEAT_MS);
        try {
            JEUSClientTransport link = new JEUSClientTransport(config);
            linkPeers.put(link, name);
            link.setTransportListener(receiver);
            link.start();
            return link;
        } catch (TransportException e) {
            return null;
        }
    }

    static void send(String member, String scope, String component, byte[] message) {
        if (member.equals(me.getName())) {
            context(scope).deliver(component, me, message);
            return;
        }
        Peer p;
        synchronized (GroupNode.class) {
            p = peer(member);
        }
        post(p, new Object[]{"USER", scope, component, me.getName(), message});
    }

    /** Marks the peer gone in every scope: Fail if failed, else Leave. */
    private static void down(Peer p, boolean failed) {
        if (p.alive) {
            p.alive = false;
            refresh(p, failed);
        }
    }

    private static void refresh(Peer p, boolean failed) {
        for (SCFContext c : contexts.values()) {
            c.update(p.info, p.alive && p.scopes.contains(c.name()), failed);
        }
    }

    private static final class Receiver implements MessageTransportListener, TransportAcceptListener {
        @Override
        public void onAccept(TransportServer server, Transport link) {
            link.setTransportListener(this);
            link.start();
        }

        @Override
        public void onMessage(Transport link, Object message) {
            Object[] m = (Object[]) message;
            String sender = (String) (m[0].equals("USER") ? m[3] : m[1]);
            SCFContext target = null;
            MemberInfo info;
            synchronized (GroupNode.class) {
                Peer p = peer(sender);
                if (m[0].equals("HELLO")) {
                    linkPeers.put(link, sender);
                    p.info = new MemberInfo(sender, (String) m[2], (Integer) m[3]);
                    p.scopes = new HashSet<>(Arrays.asList((String[]) m[4]));
                    p.lastSeen = System.currentTimeMillis();
                    p.alive = true;
                    refresh(p, false);
                } else if (m[0].equals("BYE")) {
                    down(p, false);
                } else {
                    target = contexts.get((String) m[1]);
                }
                info = p.info != null ? p.info : new MemberInfo(sender, null, 0);
            }
            if (target != null) {
                target.deliver((String) m[2], info, (byte[]) m[4]);
            }
        }

        @Override
        public Object onRequest(Transport link, Request request) {
            return null;
        }

        @Override
        public void onException(Transport link, Exception e) {
            String name = linkPeers.remove(link);
            if (name != null) {
                synchronized (GroupNode.class) {
                    down(peer(name), true);
                }
            }
        }
    }
}
