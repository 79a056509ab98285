// Stand-in for the application-server platform: a member was lost (missed heartbeats or a broken link).
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Fail {
    private final MemberInfo concerned;

    public Fail(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
