// Stand-in for the application-server platform: the receiver of a transport link's traffic.
package jeus.transport;

public interface MessageTransportListener {
    void onMessage(Transport transport, Object message) throws Exception;

    /** The return value is the reply; null is a valid reply. */
    Object onRequest(Transport transport, Request request) throws Exception;

    /** Called when the link breaks, not when it is stopped locally. */
    void onException(Transport transport, Exception exception);
}
