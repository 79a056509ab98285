// Stand-in for the application-server platform: an application message received from a group member.
package jeus.scf;

public class UserMessage {
    private final MemberInfo sender;
    private final byte[] message;

    public UserMessage(MemberInfo sender, byte[] message) {
        this.sender = sender;
        this.message = message;
    }

    public MemberInfo getSender() {
        return sender;
    }

    public byte[] getMessage() {
        return message;
    }
}
