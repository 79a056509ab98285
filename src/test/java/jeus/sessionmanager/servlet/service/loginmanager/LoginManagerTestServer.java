/*
 * Boots a server through ServerHost, builds one named scope entry per session cluster from the
 * runtime domain descriptor, and then starts login managers for those scopes. There are two ways
 * to start them. Without a strategy, the whole list goes to JeusLoginManagers. With a strategy, a
 * JeusLoginManager is built here for each scope whose config names this server. The HTTP probe is
 * created and started only after that, and it reads whichever manager the transceiver returns for
 * the requested cluster name.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.server.host.ServerHost;
import jeus.sessionmanager.servlet.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;

/**
 * Test server: ServerHost serverName domainFile [strategy], then the login managers started as
 * JeusLoginManagerService.startService does after its licence check. With a strategy code, the login manager
 * of each scope naming this server is built with that strategy instead. HTTP port + 1 answers
 * /lm?cluster,scope,user with the session id the cluster's login manager here holds for the user.
 */
public class LoginManagerTestServer {
    public static void main(String[] args) throws Exception {
        // The host gets all the arguments; this method itself reads only args[2], the optional
        // strategy code.
        ServerHost.main(args);
        String serverName = JeusEnvironment.getCurrentServerName();
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor descriptor = domainDescriptor.getSessionClusterDescriptor();
        Collection<SpecificScopeClusterType> scopes = new ArrayList<>();
        // A domain-wide session cluster gives a single scope named DOMAIN_WIDE with the common
        // config. Otherwise each server cluster gets its own entry, then each specific scope, in
        // that order.
        if (descriptor.isDomainWideSessionCluster()) {
            scopes.add(scope("DOMAIN_WIDE", descriptor.getCommonClusterConfigJaxb()));
        } else {
            for (String name : domainDescriptor.getAllClusterNames()) {
                scopes.add(scope(name, descriptor.getSessionClusterConfigJaxb(name)));
            }
            for (String name : descriptor.getAllSpecificSessionClusterNames()) {
                scopes.add(scope(name, descriptor.getSpecificScopeClusterConfigJaxb(name)));
            }
        }
        // A scope is skipped unless its config has a login-manager element naming this server as
        // primary or secondary, so a server with a strategy may start no manager at all. A
        // non-numeric strategy throws here, before the probe exists.
        if (args.length > 2) {
            for (SpecificScopeClusterType type : scopes) {
                if (type.getSessionClusterConfig().isSetJeusLoginManager()
                    && (serverName.equals(type.getSessionClusterConfig().getJeusLoginManager().getPrimary())
                    || serverName.equals(type.getSessionClusterConfig().getJeusLoginManager().getSecondary()))) {
                    DistributedSessionManagerConfigImpl config =
                        DistributedSessionManagerConfigImpl.createSessionDescriptor(serverName, type.getSessionClusterConfig());
                    // The scope name becomes the cluster name; the /lm probe looks managers up by
                    // such a name, for example cluster1.
                    config.setClusterName(type.getName());
                    new JeusLoginManager(config, Integer.parseInt(args[2])).start();
                }
            }
        } else {
            // The stderr line records whether any login manager came up from the scope list.
            JeusLoginManagers managers = new JeusLoginManagers(serverName, scopes);
            managers.start();
            System.err.println("[test] login managers started: " + managers.isLoginManagerStarted());
        }

        // The probe listens on the server's local address at its HTTP port plus one; backlog 0
        // leaves the queue length to the JDK default.
        HttpServer http = HttpServer.create(new InetSocketAddress(JeusEnvironment.currentServerContext().getLocalAddress(),
            JeusEnvironment.currentServerContext().getHttpPort() + 1), 0);
        http.createContext("/lm", exchange -> {
            // The query is split on commas without URL decoding: index 0 is the cluster, 1 the
            // scope and 2 the user.
            String[] query = exchange.getRequestURI().getQuery().split(",");
            JeusLoginManager manager = (JeusLoginManager) TransportSessionTransceiverFactory
                .createSessionTransceiver(null, null).getLoginManager(query[0]);
            // A missing manager and an unknown user both give the body "session=null"; callers
            // strip the prefix and compare the rest.
            byte[] body = ("session=" + (manager == null ? null : manager.getSessionId(query[1], query[2])) + "\n")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // One thread serves the probe, so lookups are answered one after another.
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.start();
    }

    /**
     * Wraps a config with a name so domain-wide, server-cluster and specific-scope configs can
     * share one SpecificScopeClusterType list.
     */
    private static SpecificScopeClusterType scope(String name, SessionClusterConfigType config) {
        SpecificScopeClusterType type = new SpecificScopeClusterType();
        type.setName(name);
        type.setSessionClusterConfig(config);
        return type;
    }
}
