// Stand-in for the host: the application server and web container of one server process, loading the session manager.
package jeus.server.host;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.provider.JeusDistributedWebSessionManagerProvider;
import jeus.sessionmanager.servlet.service.JeusLoginManagerService;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * Usage: ServerHost serverName [domainFile]. Serves the web application "app" on this server's HTTP port:
 * /app?op=arg&... applies the session calls set=name:value, get=name, remove=name, invalidate, changeid,
 * login=user, logout=user, maxinactive=seconds, listen=name (an attribute that logs its activation events)
 * (create makes a session when the request has none). The server's own calls:
 * /admin/scavenge, /admin/remove?min=N, /admin/monitor, /admin/reload. The scavenger runs every
 * -Djeus.scavenge.period seconds (3).
 */
public class ServerHost implements HttpSessionListener, HttpSessionAttributeListener, HttpSessionIdListener {
    static final String APP = "app";

    private JeusWebSessionManager manager;

    public static void main(String[] args) throws Exception {
        System.setProperty("jeus.server.name", args[0]);
        if (args.length > 1) {
            System.setProperty("jeus.domain.file", args[1]);
        }
        ServerContext context = JeusEnvironment.currentServerContext();
        JEUSGroupManagementService.getDomainSCFContext();
        try {
            JeusLoginManagerService.getInstance().startService();
        } catch (Throwable t) {
            log("login manager service not started: " + t);
        }

        JeusDistributedWebSessionManagerProvider provider = new JeusDistributedWebSessionManagerProvider();
        StickyRouter router = new StickyRouter(context.getDomainName(), context.getServerName());
        ServerHost host = new ServerHost();
        List<EventListener> listeners = new ArrayList<>(List.of(host));
        // Any ServletContext method other than getContextPath and getClassLoader answers null
        // through this proxy, unlike the context a servlet container supplies, which returns its
        // real values (attributes, init parameters, server info and so on).
        ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(ServerHost.class.getClassLoader(),
            new Class<?>[]{ServletContext.class}, (proxy, method, margs) ->
                method.getName().equals("getContextPath") ? "/" + APP
                    : method.getName().equals("getClassLoader") ? ServerHost.class.getClassLoader() : null);
        WebSessionManagerFactory factory = provider.createSessionManagerFactory();
        SessionManagerType type = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
            .getSessionClusterDescriptor().isStandAlone() ? SessionManagerType.STAND_ALONE : SessionManagerType.DISTRIBUTED;
        WebSessionManager webSessionManager = factory.createWebSessionManager(APP,
            provider.createServletContextConfig(router, servletContext, listeners), type);
        host.manager = (JeusWebSessionManager) webSessionManager;
        webSessionManager.start();

        long scavengePeriod = Long.getLong("jeus.scavenge.period", 3);
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(
            () -> webSessionManager.scavenge(System.currentTimeMillis()), scavengePeriod, scavengePeriod, TimeUnit.SECONDS);
        HttpServer http = HttpServer.create(new InetSocketAddress(context.getLocalAddress(), context.getHttpPort()), 0);
        http.createContext("/" + APP, host::serve);
        http.createContext("/admin", host::admin);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            factory.destroyAllSessionManager();
            JEUSGroupManagementService.shutdown();
        }));
        log(type + " session manager of " + context.getServerName() + " serves http://" + context.getLocalAddress()
            + ":" + context.getHttpPort() + "/" + APP);
    }

    private void serve(HttpExchange exchange) throws IOException {
        StringBuilder out = new StringBuilder();
        String requestedId = cookie(exchange);
        try {
            WebSession session = requestedId == null ? null : manager.getSession(requestedId, true);
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                String op = eq < 0 ? pair : pair.substring(0, eq);
                String arg = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (session == null && !op.equals("get")) {
                    session = manager.createSession();
                }
                out.append(op).append('=').append(apply(session, op, arg)).append('\n');
                if (op.equals("invalidate")) {
                    session = null;
                }
            }
            if (session != null) {
                String rerouted = manager.rerouteCookie(requestedId);
                out.append("rerouted=").append(rerouted).append('\n');
                session.endAccess();
                manager.updateSession(session, false);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.getId() + "; Path=/");
            }
            out.append("session=").append(session == null ? null : session.getId()).append('\n');
            reply(exchange, 200, out.toString());
        } catch (Exception e) {
            reply(exchange, 500, out + "error=" + e + "\n");
        }
    }

    private Object apply(WebSession session, String op, String arg) {
        int colon = arg.indexOf(':');
        switch (op) {
            case "create":
                return session.getId();
            case "set":
                session.setAttribute(arg.substring(0, colon), arg.substring(colon + 1));
                return "ok";
            case "get":
                return session == null ? null : session.getAttribute(arg);
            case "remove":
                session.removeAttribute(arg);
                return "ok";
            case "invalidate":
                session.invalidate();
                return "ok";
            case "changeid":
                return manager.changeSessionId(session);
            case "maxinactive":
                session.setMaxInactiveInterval(Integer.parseInt(arg));
                return "ok";
            case "listen":
                session.setAttribute(arg, new ActivationLogger());
                return "ok";
            case "login":
                return ((JeusWebSession) session).requestLogin("user", arg);
            case "logout":
                return ((JeusWebSession) session).requestLogout(arg, session.getId());
            default:
                return "unknown";
        }
    }

    private void admin(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        StringBuilder out = new StringBuilder();
        if (path.endsWith("/scavenge")) {
            manager.scavenge(System.currentTimeMillis());
        } else if (path.endsWith("/remove")) {
            out.append("removed=").append(manager.removeTimeExceededSession(
                Integer.parseInt(query.substring(query.indexOf('=') + 1)))).append('\n');
        } else if (path.endsWith("/reload")) {
            manager.prepareReloadPersist(true);
            manager.performReloadPersist();
        }
        out.append("all=").append(manager.getAllSessionCount()).append('\n')
            .append("active=").append(manager.getActiveSessionCount()).append('\n')
            .append("passivated=").append(manager.getPassivatedSessionCount()).append('\n')
            .append("valid=").append(manager.getValidSessionCount()).append('\n')
            .append("backup=").append(manager.getBackupSessionCount()).append('\n')
            .append("passivatedBackup=").append(manager.getPassivatedBackupSessionCount()).append('\n')
            .append("keys=").append(manager.getLocalSessionKeys()).append('\n')
            .append("backupServer=").append(manager.getBackupServerName()).append('\n')
            .append("backupTable=").append(manager.getBackupTableInfo()).append('\n');
        reply(exchange, 200, out.toString());
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith("JSESSIONID=")) {
                    return part.substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void log(String text) {
        System.err.println("[host] " + text);
    }

    /** An attribute value that logs when its session is passivated and activated. */
    static class ActivationLogger implements HttpSessionActivationListener, Serializable {
        @Override
        public void sessionWillPassivate(HttpSessionEvent se) {
            log("session will passivate " + se.getSession().getId());
        }

        @Override
        public void sessionDidActivate(HttpSessionEvent se) {
            log("session did activate " + se.getSession().getId());
        }

        @Override
        public String toString() {
            return "listener";
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        log("session created " + se.getSession().getId());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        log("session destroyed " + se.getSession().getId());
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        log("attribute added " + event.getName());
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        log("attribute removed " + event.getName());
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        log("attribute replaced " + event.getName());
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        log("session id changed " + oldSessionId + " -> " + event.getSession().getId());
    }
}
