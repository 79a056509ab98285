// Stand-in for the application-server platform: session cluster mode (domain descriptor enum).
package jeus.xml.binding.jeusDD;

public enum ClusterModeType {
    DEFAULT("default"), DOMAIN_WIDE("domain-wide");

    private final String value;

    ClusterModeType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ClusterModeType fromValue(String v) {
        for (ClusterModeType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
