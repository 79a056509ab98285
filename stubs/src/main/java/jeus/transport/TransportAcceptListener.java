// Stand-in for the application-server platform: the receiver of links accepted by a transport server.
package jeus.transport;

public interface TransportAcceptListener {
    void onAccept(TransportServer server, Transport transport);
}
