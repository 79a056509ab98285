// Stand-in for the application-server platform: the domain descriptor (servers, clusters, session cluster).
package jeus.descriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.descriptor.sessioncluster.SessionClusterDescriptor;

public class JEUSDomainDescriptor {
    private final String name;
    private final String adminServerName;
    private final Map<String, JEUSServerDescriptor> servers = new LinkedHashMap<String, JEUSServerDescriptor>();
    private final SessionClusterDescriptor sessionClusterDescriptor;

    public JEUSDomainDescriptor(String name, String adminServerName, List<JEUSServerDescriptor> servers,
                                SessionClusterDescriptor sessionClusterDescriptor) {
        this.name = name;
        this.adminServerName = adminServerName;
        for (JEUSServerDescriptor s : servers) {
            this.servers.put(s.getName(), s);
        }
        this.sessionClusterDescriptor = sessionClusterDescriptor;
    }

    public String getName() { return name; }
    /** Null when the domain names no admin server. */
    public String getAdminServerName() { return adminServerName; }
    public SessionClusterDescriptor getSessionClusterDescriptor() { return sessionClusterDescriptor; }
    /** Null for an unknown server. */
    public JEUSServerDescriptor getServerDescriptor(String serverName) { return servers.get(serverName); }
    public List<String> getServerNames() { return new ArrayList<String>(servers.keySet()); }

    public Set<String> getAllClusterNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (JEUSServerDescriptor s : servers.values()) {
            if (s.getClusterType() != null) {
                names.add(s.getClusterType().getName());
            }
        }
        return names;
    }
}
