// Stand-in for the application-server platform: receiver of a group's membership events.
package jeus.scf.listener;

import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;

public interface MembershipListener {
    void memberJoined(Join event);

    void memberLeft(Leave event);

    void memberFailed(Fail event);
}
