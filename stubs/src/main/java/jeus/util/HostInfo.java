// Stand-in for the application-server platform: host name and base port of a server.
package jeus.util;

public class HostInfo {
    private final String hostname;
    private final int port;

    public HostInfo(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() { return hostname; }
    public int getPort() { return port; }

    @Override
    public String toString() { return hostname + ":" + port; }
}
