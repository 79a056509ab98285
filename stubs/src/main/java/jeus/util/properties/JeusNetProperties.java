// Stand-in for the application-server platform: network settings.
package jeus.util.properties;

public class JeusNetProperties {
    /** The largest message body the transport takes: 10 MiB. */
    public static final long MESSAGE_MAX_SIZE = 10 * 1024 * 1024;
}
