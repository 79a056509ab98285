// Stand-in for the application-server platform: marks the closing of a duplicate (cross) connection.
package jeus.net.connection;

public class CrossConnectionException extends Exception {

    public CrossConnectionException(String message) {
        super(message);
    }
}
