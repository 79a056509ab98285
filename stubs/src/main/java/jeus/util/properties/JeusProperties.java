// Stand-in for the application-server platform: server-wide switches.
package jeus.util.properties;

public class JeusProperties {
    public static final boolean CTS_ENABLED = false;
}
