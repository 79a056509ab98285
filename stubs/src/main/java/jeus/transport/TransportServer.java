// Stand-in for the application-server platform: a listening endpoint that accepts transport links.
package jeus.transport;

public abstract class TransportServer {
    protected volatile TransportAcceptListener acceptListener;

    public void setAcceptListener(TransportAcceptListener listener) {
        acceptListener = listener;
    }

    public abstract void start();

    public abstract void stop();
}
