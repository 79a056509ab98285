// Stand-in for the application-server platform: identity and address of a group member.
package jeus.scf;

import jeus.net.SocketID;

public class MemberInfo {
    private final String name;
    private final String host;
    private final int basePort;

    public MemberInfo(String name, String host, int basePort) {
        this.name = name;
        this.host = host;
        this.basePort = basePort;
    }

    /** The server name. */
    public String getName() {
        return name;
    }

    /** The member's transport listener. */
    public SocketID getAddress() {
        return new SocketID(host, basePort);
    }

    public String getPhysicalInformation() {
        return host;
    }

    @Override
    public String toString() {
        return name + "@" + host + ":" + basePort;
    }
}
