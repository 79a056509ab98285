// Stand-in for the application-server platform: the checked error of server services.
package jeus.server;

public class JeusServerException extends Exception {

    public JeusServerException(String message) {
        super(message);
    }
}
