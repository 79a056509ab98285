// Stand-in for the application-server platform: raised when the licence does not allow a service.
package jeus.util;

import jeus.server.JeusServerException;

public class LicenseException extends JeusServerException {

    public LicenseException(String message) {
        super(message);
    }
}
