// Stand-in for the application-server platform: creates configs, servers and client links of a transport type.
package jeus.transport;

import jeus.transport.jeus.JEUSClientTransport;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;

public class TransportFactory {
    private static final TransportFactory JEUS = new TransportFactory();

    /** Only the "jeus" type (TCP with object streams) exists. */
    public static TransportFactory getTransportFactory(String type) throws TransportException {
        if (!"jeus".equals(type)) {
            throw new TransportException("unknown transport type: " + type);
        }
        return JEUS;
    }

    public Object createTransportConfig() {
        return new JEUSTransportConfig();
    }

    /** Binds the listening socket; accepting begins with start(). */
    public TransportServer bind(Object config) throws TransportException {
        return new JEUSTransportServer((JEUSTransportConfig) config);
    }

    /** Connects a client link; its reader begins with start(). */
    public Transport connect(Object config) throws TransportException {
        return new JEUSClientTransport((JEUSTransportConfig) config);
    }
}
