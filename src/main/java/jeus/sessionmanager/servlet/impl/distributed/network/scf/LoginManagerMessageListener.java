/*
 * Receives SCF user messages, decodes each payload with the platform default charset and forwards
 * each "scope,kind,userId" triple to the listener; unlike SessionSCFService it does not filter by
 * sender.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import jeus.scf.UserMessage;
import jeus.scf.listener.MessageListener;

public class LoginManagerMessageListener implements MessageListener {
    private String componentName;
    private SessionSCFActiveEventListener activeEventListener;

    public LoginManagerMessageListener(String componentName, SessionSCFActiveEventListener eventListener) {
        this.componentName = componentName;
        activeEventListener = eventListener;
    }

    public String getComponentName() {
        return componentName;
    }

    public void onMessage(UserMessage userMessage) {
        String receiveMessage = new String(userMessage.getMessage());

        if (receiveMessage.contains(SessionSCFService.SCF_MESSAGE_SEPARATOR)) {
            String[] msg = receiveMessage.split(SessionSCFService.SCF_MESSAGE_SEPARATOR);
            // String.split drops trailing empty fields, so "a,b," yields two parts and is ignored,
            // as is any payload with more than three fields.
            if (msg.length == 3) {
                activeEventListener.handleMessageFromSCF(msg[0], msg[1], msg[2]);
            }
        }
    }
}
