// Stand-in for the application-server platform: the current server's identity and context.
package jeus.util.server;

import jeus.descriptor.JEUSConfigurationRoot;

public class JeusEnvironment {

    /** From system property jeus.server.name. */
    public static String getCurrentServerName() {
        return System.getProperty("jeus.server.name");
    }

    /** This server's base port (the transport listener). */
    public static int getListenPort() {
        return JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor().getPort();
    }

    public static ServerContext currentServerContext() {
        return JEUSConfigurationRoot.getInstance().getServerContext();
    }
}
