// Stand-in for the application-server platform: no reply came within the wait time.
package jeus.transport;

public class TransportWaitTimeoutException extends TransportException {
    public TransportWaitTimeoutException(String message) {
        super(message);
    }
}
