// Stand-in for the application-server platform: one server entry of the domain descriptor.
package jeus.descriptor;

import jeus.xml.binding.jeusDD.ClusterType;

public class JEUSServerDescriptor {
    private final String name;
    private final String host;
    private final int port;
    private final int httpPort;
    private final ClusterType clusterType;

    public JEUSServerDescriptor(String name, String host, int port, int httpPort, ClusterType clusterType) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.httpPort = httpPort;
        this.clusterType = clusterType;
    }

    public String getName() { return name; }
    public String getHost() { return host; }
    /** The base port: the transport listener (the group node uses port + 1). */
    public int getPort() { return port; }
    public int getHttpPort() { return httpPort; }
    /** Null when the server is in no cluster. */
    public ClusterType getClusterType() { return clusterType; }
}
