// Stand-in for the application-server platform: the address of a server's transport listener.
package jeus.net;

import java.io.Serializable;
import java.util.Objects;

public class SocketID implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String host;
    private final int basePort;

    public SocketID(String host, int basePort) {
        this.host = host;
        this.basePort = basePort;
    }

    public String getHost() { return host; }
    public int getBasePort() { return basePort; }

    @Override
    public boolean equals(Object o) {
        return o instanceof SocketID && ((SocketID) o).basePort == basePort && Objects.equals(((SocketID) o).host, host);
    }

    @Override
    public int hashCode() { return Objects.hash(host, basePort); }

    @Override
    public String toString() { return host + ":" + basePort; }
}
