// Stand-in for the application-server platform: loads the domain settings file once (JDK DOM parser).
package jeus.descriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.PassivationTriggerType;
import jeus.xml.binding.jeusDD.PassivationType;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionFailOverType;

/**
 * The file comes from system property jeus.domain.file (default stubs/domain.xml), the current server from
 * jeus.server.name. See stubs/domain.xml for the format.
 */
public class JEUSConfigurationRoot {
    private static JEUSConfigurationRoot instance;

    private final JEUSDomainDescriptor domainDescriptor;
    private final JEUSServerDescriptor serverDescriptor;
    private final ServerContext serverContext;

    public static synchronized JEUSConfigurationRoot getInstance() {
        if (instance == null) {
            instance = new JEUSConfigurationRoot(new File(System.getProperty("jeus.domain.file", "stubs/domain.xml")),
                JeusEnvironment.getCurrentServerName());
        }
        return instance;
    }

    private JEUSConfigurationRoot(File file, String serverName) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read domain file " + file.getAbsolutePath(), e);
        }
        List<JEUSServerDescriptor> servers = new ArrayList<JEUSServerDescriptor>();
        SessionClusterDescriptor sessionCluster = null;
        for (Element e : children(root)) {
            if (e.getTagName().equals("server")) {
                ClusterType cluster = null;
                if (!e.getAttribute("cluster").isEmpty()) {
                    cluster = new ClusterType();
                    cluster.setName(e.getAttribute("cluster"));
                }
                String host = e.getAttribute("host").isEmpty() ? "127.0.0.1" : e.getAttribute("host");
                servers.add(new JEUSServerDescriptor(e.getAttribute("name"), host, Integer.parseInt(e.getAttribute("port")),
                    Integer.parseInt(e.getAttribute("http-port")), cluster));
            } else if (e.getTagName().equals("session-cluster")) {
                sessionCluster = readSessionCluster(e);
            } else {
                throw new IllegalArgumentException("unknown element <" + e.getTagName() + "> in " + file);
            }
        }
        if (sessionCluster == null) {
            sessionCluster = readSessionCluster(root.getOwnerDocument().createElement("session-cluster"));
        }
        String admin = root.getAttribute("admin-server");
        domainDescriptor = new JEUSDomainDescriptor(root.getAttribute("name"), admin.isEmpty() ? null : admin, servers,
            sessionCluster);
        serverDescriptor = domainDescriptor.getServerDescriptor(serverName);
        if (serverDescriptor == null) {
            throw new IllegalStateException("server '" + serverName + "' (jeus.server.name) is not in " + file);
        }
        serverContext = new ServerContext(domainDescriptor, serverDescriptor);
    }

    public JEUSDomainDescriptor getRuntimeDomainDescriptor() { return domainDescriptor; }
    public JEUSServerDescriptor getRuntimeServerDescriptor() { return serverDescriptor; }
    public ServerContext getServerContext() { return serverContext; }

    private static SessionClusterDescriptor readSessionCluster(Element e) {
        SessionClusterType type = new SessionClusterType();
        type.setCommonClusterConfig(new SessionClusterConfigType());
        if (!e.getAttribute("mode").isEmpty()) {
            type.setClusterMode(ClusterModeType.fromValue(e.getAttribute("mode")));
        }
        Map<String, SessionClusterConfigType> clusters = new LinkedHashMap<String, SessionClusterConfigType>();
        Map<String, SessionClusterConfigType> scopes = new LinkedHashMap<String, SessionClusterConfigType>();
        List<PropertyType> properties = new ArrayList<PropertyType>();
        for (Element c : children(e)) {
            switch (c.getTagName()) {
                case "common": type.setCommonClusterConfig(readConfig(c)); break;
                case "cluster": clusters.put(c.getAttribute("name"), readConfig(c)); break;
                case "specific-scope": scopes.put(c.getAttribute("name"), readConfig(c)); break;
                case "property": properties.add(readProperty(c)); break;
                default: throw new IllegalArgumentException("unknown element <" + c.getTagName() + "> in <session-cluster>");
            }
        }
        String managerType = e.getAttribute("type");
        if (!managerType.isEmpty() && !managerType.equals("distributed") && !managerType.equals("stand-alone")) {
            throw new IllegalArgumentException("session-cluster type must be distributed or stand-alone: " + managerType);
        }
        return new SessionClusterDescriptor(type, managerType.equals("stand-alone"), clusters, scopes, properties,
            Boolean.parseBoolean(e.getAttribute("exclude-das")),
            e.getAttribute("sticky-encoding-rule").isEmpty() ? null : e.getAttribute("sticky-encoding-rule"));
    }

    /** A cluster or specific-scope config stands alone: what it leaves out takes the defaults, not the common values. */
    private static SessionClusterConfigType readConfig(Element e) {
        SessionClusterConfigType config = new SessionClusterConfigType();
        for (Element c : children(e)) {
            String v = c.getTextContent().trim();
            switch (c.getTagName()) {
                case "connect-timeout": config.setConnectTimeout(Long.valueOf(v)); break;
                case "read-timeout": config.setReadTimeout(Long.valueOf(v)); break;
                case "backup-level": config.setBackupLevel(BackupLevelType.fromValue(v)); break;
                case "backup-queue-size": config.setBackupQueueSize(Integer.valueOf(v)); break;
                case "backup-unit-size": config.setBackupUnitSize(Integer.valueOf(v)); break;
                case "ignore-flow-control": config.setIgnoreFlowControl(Boolean.valueOf(v)); break;
                case "failover-strategy": config.setFailoverStrategy(SessionFailOverType.fromValue(v)); break;
                case "failover-delay": config.setFailoverDelay(Long.valueOf(v)); break;
                case "restart-delay": config.setRestartDelay(Long.valueOf(v)); break;
                case "allow-fail-back": config.setAllowFailBack(Boolean.valueOf(v)); break;
                case "passivation": config.setPassivation(readPassivation(c)); break;
                case "jeus-login-manager":
                    JeusLoginManagerType lm = new JeusLoginManagerType();
                    lm.setPrimary(text(c, "primary"));
                    lm.setSecondary(text(c, "secondary"));
                    config.setJeusLoginManager(lm);
                    break;
                case "property":
                    if (!config.isSetProperties()) {
                        config.setProperties(new PropertiesType());
                    }
                    config.getProperties().getProperty().add(readProperty(c));
                    break;
                default:
                    throw new IllegalArgumentException("unknown element <" + c.getTagName() + "> in <" + e.getTagName() + ">");
            }
        }
        return config;
    }

    private static PassivationType readPassivation(Element e) {
        PassivationType p = new PassivationType();
        p.setFilePath(text(e, "file-path"));
        String v = text(e, "single-folder-file-limit");
        p.setSingleFolderFileLimit(v == null ? null : Integer.valueOf(v));
        v = text(e, "ratio");
        p.setRatio(v == null ? null : Float.valueOf(v));
        for (Element t : children(e)) {
            if (t.getTagName().equals("trigger")) {
                PassivationTriggerType trigger = new PassivationTriggerType();
                v = text(t, "timeout");
                trigger.setTimeout(v == null ? null : Long.valueOf(v));
                v = text(t, "count-threshold");
                trigger.setCountThreshold(v == null ? null : Integer.valueOf(v));
                v = text(t, "memory-threshold");
                trigger.setMemoryThreshold(v == null ? null : Integer.valueOf(v));
                p.setTrigger(trigger);
            }
        }
        return p;
    }

    private static PropertyType readProperty(Element e) {
        PropertyType p = new PropertyType();
        p.setKey(e.getAttribute("key"));
        p.setValue(e.getAttribute("value"));
        return p;
    }

    /** Text of the first child element with that name, null if absent. */
    private static String text(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c.getTextContent().trim();
            }
        }
        return null;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
