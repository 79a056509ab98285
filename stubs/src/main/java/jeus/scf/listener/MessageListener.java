// Stand-in for the application-server platform: receiver of a group's messages for one component.
package jeus.scf.listener;

import jeus.scf.UserMessage;

public interface MessageListener {
    String getComponentName();

    void onMessage(UserMessage message);
}
