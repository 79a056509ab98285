// Stand-in for the application-server platform: backup level of a session cluster (domain descriptor enum).
package jeus.xml.binding.jeusDD;

public enum BackupLevelType {
    SET("set"), GET("get"), ALL("all"), ACCESS("access");

    private final String value;

    BackupLevelType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static BackupLevelType fromValue(String v) {
        for (BackupLevelType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
