// Stand-in for the application-server platform: a member left a group in an orderly way.
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Leave {
    private final MemberInfo concerned;

    public Leave(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
