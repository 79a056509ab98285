// Stand-in for the application-server platform: a member joined a group.
package jeus.scf.event;

import jeus.scf.MemberInfo;

public class Join {
    private final MemberInfo concerned;
    private final boolean rejoin;

    public Join(MemberInfo concerned, boolean rejoin) {
        this.concerned = concerned;
        this.rejoin = rejoin;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }

    /** True when the member had been in this group before. */
    public boolean isRejoin() {
        return rejoin;
    }
}
