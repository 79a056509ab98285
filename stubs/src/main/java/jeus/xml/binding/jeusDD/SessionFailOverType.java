// Stand-in for the application-server platform: session fail-over strategy (domain descriptor enum).
package jeus.xml.binding.jeusDD;

public enum SessionFailOverType {
    NONE("none"), UPGRADE("upgrade");

    private final String value;

    SessionFailOverType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static SessionFailOverType fromValue(String v) {
        for (SessionFailOverType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
