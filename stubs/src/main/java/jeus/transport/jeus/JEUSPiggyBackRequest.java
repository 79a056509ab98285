// Stand-in for the application-server platform: a request that rides along a link's opening.
package jeus.transport.jeus;

import jeus.transport.Request;

public class JEUSPiggyBackRequest extends Request {
    public JEUSPiggyBackRequest(Object message) {
        super(message);
    }
}
