// Stand-in for the application-server platform: a failure of a transport link.
package jeus.transport;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
