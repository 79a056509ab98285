// Stand-in for the application-server platform: a request received on a transport link.
package jeus.transport;

public class Request {
    private final Object message;

    public Request(Object message) {
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
