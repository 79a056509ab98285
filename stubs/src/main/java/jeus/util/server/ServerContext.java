// Stand-in for the application-server platform: what the running server knows about itself and its domain.
package jeus.util.server;

import java.io.File;
import java.util.List;

import javax.net.ssl.SSLContext;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.util.HostInfo;

public class ServerContext {
    private final JEUSDomainDescriptor domain;
    private final JEUSServerDescriptor server;

    public ServerContext(JEUSDomainDescriptor domain, JEUSServerDescriptor server) {
        this.domain = domain;
        this.server = server;
    }

    public String getServerName() { return server.getName(); }
    public String getDomainName() { return domain.getName(); }
    /** The bind host of this server. */
    public String getLocalAddress() { return server.getHost(); }
    /** Links are plain sockets. */
    public SSLContext getSSLContext() { return null; }
    public String getDomainAdminServerName() { return domain.getAdminServerName(); }
    public List<String> getServerNames() { return domain.getServerNames(); }
    public int getHttpPort() { return server.getHttpPort(); }

    /** Per-server directory under java.io.tmpdir, created on demand. */
    public String getSessionDirPath() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "jeus" + File.separator + getDomainName()
            + File.separator + getServerName());
        dir.mkdirs();
        return dir.getPath();
    }

    /** Host and base port of a server of the domain, null if unknown. */
    public HostInfo getServerHostInfo(String serverName) {
        JEUSServerDescriptor s = domain.getServerDescriptor(serverName);
        return s == null ? null : new HostInfo(s.getHost(), s.getPort());
    }
}
